// Stand-in for the platform's TCP server: listens on the endpoint's port and hands each connection, on a pooled thread, to the layer.
package emds.epi.impl.adapter.tcp;

import emds.epi.decl.server.event.ScenarioContext;
import emds.epi.decl.server.landscape.entries.TCPEndpointData;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.logging.Level;
import java.util.logging.Logger;

public class TCPServerWorkerPool {
    private static final Logger logger = Logger.getLogger("emds.runtime.adapter.tcp");
    private final CommunicationLayer layer;
    private final ScenarioContext context;
    private final Set<TCPWorker> workers = ConcurrentHashMap.newKeySet();
    private final ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
    private int port;
    private ServerSocket serverSocket;

    public TCPServerWorkerPool(CommunicationLayer layer, ScenarioContext context) {
        this.layer = layer;
        this.context = context;
    }

    public void init(TCPEndpointData endpoint) {
        port = endpoint.getPort();
    }

    public void startup() {
        try {
            serverSocket = new ServerSocket(port);
        } catch (IOException e) {
            throw new UncheckedIOException("cannot listen on port " + port, e);
        }
        Thread acceptor = new Thread(this::acceptConnections, "TCPServerWorkerPool-" + getPort());
        acceptor.setDaemon(true);
        acceptor.start();
    }

    private void acceptConnections() {
        try {
            while (true) {
                Socket socket = serverSocket.accept();
                executor.execute(() -> serve(socket));
            }
        } catch (IOException e) {
            // the server socket was closed by shutdown
        }
    }

    private void serve(Socket socket) {
        TCPWorker worker = new TCPWorker(socket);
        workers.add(worker);
        try {
            layer.handleInboundConnection(worker, socket.getInputStream(), socket.getOutputStream());
        } catch (IOException e) {
            logger.log(Level.FINE, "connection " + worker.getClientInfo() + " ended: " + e.getMessage() + " [" + context + "]");
        } finally {
            workers.remove(worker);
            close(socket);
        }
    }

    private static void close(Socket socket) {
        try {
            socket.close();
        } catch (IOException e) {
            logger.log(Level.FINE, "close failed", e);
        }
    }

    public void shutdown() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            logger.log(Level.FINE, "close failed", e);
        }
        for (TCPWorker worker : workers) {
            worker.stop();
            close(worker.getClientSocket());
        }
        executor.shutdown();
    }

    public int getPort() {
        return serverSocket == null ? port : serverSocket.getLocalPort();
    }

    public int getActiveSessions() {
        return workers.size();
    }

    public List<String> getConnectedEndpoints() {
        List<String> endpoints = new ArrayList<String>();
        for (TCPWorker worker : workers) endpoints.add(worker.getClientInfo());
        return endpoints;
    }

    public int getPassiveSessions() {
        return executor.getPoolSize() - executor.getActiveCount();
    }
}
