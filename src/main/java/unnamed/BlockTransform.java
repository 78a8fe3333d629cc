package unnamed;

/**
 * One step over a shared CipherState. Implementations keep the state they were built with and
 * change its words in place; the byte arrays are part of the signature only.
 */
interface BlockTransform {
    void transform(byte[] input, byte[] output);
}
