// Stand-in for the platform's worker of one TCP connection: its socket, client info and running flag.
package emds.epi.impl.adapter.tcp;

import java.net.Socket;

public class TCPWorker {
    private final Socket clientSocket;
    private volatile boolean running = true;
    private volatile long timestamp = System.currentTimeMillis();

    public TCPWorker(Socket clientSocket) {
        this.clientSocket = clientSocket;
    }

    public Socket getClientSocket() {
        return clientSocket;
    }

    public String getClientInfo() {
        return clientSocket.getInetAddress().getHostAddress() + ":" + clientSocket.getPort();
    }

    public void setTimestamp() {
        timestamp = System.currentTimeMillis();
    }

    public boolean isRunning() {
        return running;
    }

    void stop() {
        running = false;
    }
}
