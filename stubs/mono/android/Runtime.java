// Stand-in for the Xamarin.Android runtime's Runtime, which the .NET host provides. The host binds
// each wrapper's n_* natives to managed code; without a host there is nothing to bind them to.
package mono.android;

public final class Runtime {
    private Runtime() {
    }

    public static void register(String managedType, Class<?> javaType, String methods) {
    }
}
