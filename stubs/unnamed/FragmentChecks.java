// Stand-in for the support library's fragment state checks, under the app's build name.
package unnamed;

public final class FragmentChecks {
    public static void throwIllegalState(Object fragment, String text, String prefix) {
        throw new IllegalStateException(prefix + fragment + text);
    }
}
