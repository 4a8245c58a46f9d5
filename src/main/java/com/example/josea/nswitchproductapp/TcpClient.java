package com.example.josea.nswitchproductapp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The line-based link to the device's configuration port (Constants.DEVICE_ADDRESS and
 * DEVICE_PORT). Connecting, each message and closing run in order on one background thread, so a
 * message sent just before stopClient still goes out. Each line read is handed to the listener.
 */
public class TcpClient {

    public interface OnMessageReceived {
        void messageReceived(String message);
    }

    private final OnMessageReceived listener;
    private final ExecutorService writer = Executors.newSingleThreadExecutor();
    private Socket socket;
    private PrintWriter out;

    public TcpClient(OnMessageReceived listener) {
        this.listener = listener;
    }

    public void start() {
        writer.execute(new Runnable() {
            public void run() {
                try {
                    socket = new Socket(Constants.DEVICE_ADDRESS, Constants.DEVICE_PORT);
                    out = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), "UTF-8"), true);
                    final BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                    new Thread(new Runnable() {
                        public void run() {
                            readLines(in);
                        }
                    }).start();
                } catch (IOException e) {
                    Log.e("TcpClient", "Can not connect: " + e.toString());
                }
            }
        });
    }

    private void readLines(BufferedReader in) {
        try {
            String line;
            while ((line = in.readLine()) != null) {
                listener.messageReceived(line);
            }
        } catch (IOException e) {
            // stopClient closed the socket
        }
    }

    public void sendMessage(final String message) {
        writer.execute(new Runnable() {
            public void run() {
                if (out != null) {
                    out.println(message);
                }
            }
        });
    }

    /**
     * Closes the connection after the messages already sent. Calling it again does nothing.
     */
    public void stopClient() {
        if (writer.isShutdown()) {
            return;
        }
        writer.execute(new Runnable() {
            public void run() {
                try {
                    if (socket != null) {
                        socket.close();
                    }
                } catch (IOException e) {
                    Log.e("TcpClient", "Can not close: " + e.toString());
                }
            }
        });
        writer.shutdown();
    }
}
