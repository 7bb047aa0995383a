/*
 * Walks a throwable's cause chain to find its deepest cause, and formats throwables as
 * "SimpleName: message" strings.
 */
package app.common;

import java.util.ArrayList;
import java.util.List;

public class ThrowableUtils {

    public static String describeThrowable(Throwable throwable) {
        if (throwable == null) {
            return "";
        }
        String simpleName = throwable.getClass().getSimpleName();
        String message = throwable.getMessage();
        if (message == null) {
            message = "";
        }
        // A null message becomes empty, so an IOException without a message yields "IOException:
        // ".
        return simpleName + ": " + message;
    }


    public static Throwable getRootCause(Throwable throwable) {
        List<Throwable> causeChain = getCauseChain(throwable);
        if (causeChain.isEmpty()) {
            return null;
        }
        // The last element of the chain is the deepest cause; this is null only when the input is
        // null.
        return causeChain.get(causeChain.size() - 1);
    }


    public static String getRootCauseMessage(Throwable throwable) {
        Throwable rootCause = getRootCause(throwable);
        if (rootCause == null) {
            rootCause = throwable;
        }
        return describeThrowable(rootCause);
    }


    public static List<Throwable> getCauseChain(Throwable throwable) {
        ArrayList<Throwable> arrayList = new ArrayList<>();
        // The contains check stops on a cause cycle, so A caused by B caused by A gives [A, B]
        // instead of looping forever.
        while (throwable != null && !arrayList.contains(throwable)) {
            arrayList.add(throwable);
            throwable = throwable.getCause();
        }
        return arrayList;
    }
}
