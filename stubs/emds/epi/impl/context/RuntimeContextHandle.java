// Stand-in for the platform's runtime context handle: commit, rollback and close with nothing to commit to.
package emds.epi.impl.context;

public class RuntimeContextHandle {
    private boolean closed;

    public void commit() {
    }

    public void rollback() {
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
