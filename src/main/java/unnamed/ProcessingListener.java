package unnamed;

/**
 * Carries the AppRequestHandler that BusyMessageTask checks and reschedules.
 */
public final class ProcessingListener {

    AppRequestHandler target;

    ProcessingListener(AppRequestHandler target) {
        this.target = target;
    }
}
