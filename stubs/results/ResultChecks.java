/* Stand-in for the Kotlin runtime's result checks (outside code): hands on to Kotlin's own. */
package results;

public final class ResultChecks {
    private ResultChecks() {
    }

    public static void throwOnFailure(Object result) {
        kotlin.ResultKt.throwOnFailure(result);
    }
}
