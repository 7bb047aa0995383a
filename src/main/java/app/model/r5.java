/*
 * The checked exception a push send throws when the message cannot go out; the push task catches
 * it, logs it and reports it to the service.
 */
package app.model;

public class r5 extends Exception {

    public r5(String message) {
        super(message);
    }
}
