/*
 * A field-only holder with no methods: each field is a package-private, non-final long that is
 * zero in a new instance, so any code in the package holding the same instance reads and
 * overwrites the same values, and the result depends on the order those writers run.
 */
package unnamed;

/**
 * The words that BitsliceSbox, BitsliceSbox2, StateMixer and StateRound read and write in place.
 * Each is a 64-bit word whose bit positions are independent lanes.
 */
final class CipherState {
    /**
     * Fields are declared many to a line and each is reached only by name, so declaration order
     * and grouping have no effect on behaviour; Java long arithmetic and shifts stay within these
     * 64 bits, so no masking is needed to keep a word in range.
     */
    long A, B, C, D, E, F, G, H, I, J, K, L, M, N, O, P, Q, R, S, T;
    long U, V, W, X, Y, Z, a, b, c, d, e, f, g, h, i, j, k, l, m, n;
    long o, p, q, r, s, t, u, v, w, x, y, z, aA, aB, aC, aD, aE, aF, aG, aH;
    long aI, aJ, aK, aL, aM, aN, aO, aP, aQ, aR, aS, aT, aU, aV, aW, aX, aY, aZ, aa, ab;
    long ac, ad, ae, af, ag, ah, ai, aj, ak, al, am, an, ao, ap, aq, ar, as, at, au, av;
    long aw, ax, ay, az, bA, bB, bC, bD, bE, bF, bG, bH, bI, bJ, bK, bL, bM, bN, bO, bP;
    long bQ, bR, bS, bT, bU, bV, bW, bX, bY, bZ, ba, bb, bc, bd, be, bf, bg, bh, bi, bj;
    long bk, bl, bm, bn, bo, bp, bq, br, bs, bt, bu, bv, bw, bx, by, bz, cA, cB, cC, cD;
    long cE, cF, cG, ca, cb, cc, cd, ce, cf, cg, ch, ci, cj, ck, cl, cm, cn, co, cp, cq;
    long cr, cs, ct, cu, cv, cw, cx, cy, cz;
    /**
     * The numbered fields do not cover every number in their range, so check this list before
     * using one by number; an undeclared name fails to compile rather than reading zero.
     */
    long slice0, slice1, slice2, slice3, slice4, slice5, slice6, slice8, slice9, slice10, slice11, slice12;
    long slice13, slice14, slice16, slice17, slice18, slice20, slice21, slice22, slice23, slice24, slice25, slice26;
    long slice27, slice28, slice29, slice30, slice31, slice32, slice33, slice34, slice35, slice36, slice37, slice38;
    long slice39, slice40, slice41, slice42, slice43, slice44, slice45, slice46, slice47, slice49, slice50, slice51;
    long slice52, slice53, slice54, slice55, slice56, slice58, slice59, slice60, slice61, slice62, slice63, slice64;
    long slice65, slice66, slice67, slice68, slice69, slice70, slice71, slice72, slice73, slice74, slice75, slice76;
    long slice77, slice78, slice79, slice80, slice81, slice82, slice83, slice84, slice85, slice86, slice87, slice88;
    long slice89, slice90, slice91, slice92, slice93, slice94, slice95, slice96, slice97, slice98, slice99, slice100;
    long slice101, slice102, slice103, slice104, slice105, slice106, slice107, slice108, slice109, slice110, slice111, slice112;
    long slice113, slice114, slice115, slice116, slice117, slice118, slice119, slice120, slice121, slice122, slice123, slice124;
    long slice125, slice126, slice127, slice128, slice129, slice130, slice131, slice132, slice133, slice134, slice135, slice136;
    long slice137, slice138, slice139, slice140, slice141, slice142, slice143, slice144, slice145, slice146, slice147, slice148;
    long slice149, slice150, slice151, slice152, slice153, slice154, slice155, slice156, slice157, slice158, slice159, slice160;
    long slice161, slice162, slice163, slice164;
}
