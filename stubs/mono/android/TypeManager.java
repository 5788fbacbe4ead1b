// Stand-in for the Xamarin.Android runtime's TypeManager, which the .NET host provides. The host
// creates the managed peer of a wrapper; without a host there is no managed side to create.
package mono.android;

public final class TypeManager {
    private TypeManager() {
    }

    public static void Activate(String managedType, String signature, Object instance, Object[] arguments) {
    }
}
