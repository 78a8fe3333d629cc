// Stand-in for the ad SDK's ad listener: a(int) the load failed with that code, a() closed,
// b() left the app, c() loaded. Every callback does nothing unless overridden.
package unnamed;

public abstract class te {

    public void a(int errorCode) {
    }

    public void a() {
    }

    public void b() {
    }

    public void c() {
    }
}
