// Stand-in for the Xamarin.Android runtime's IGCUserPeer, which the .NET host provides; only the
// members that the wrappers in src/main/java/mono implement.
package mono.android;

public interface IGCUserPeer {
    void monodroidAddReference(Object obj);

    void monodroidClearReferences();
}
