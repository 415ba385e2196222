// Stand-in for the taxi dispatch server that the app logs in to (the real server is not rebuilt).
// A person or a test plays the dispatcher through it; it makes up no orders of its own.
//
//   java stubs/server/DispatchServer.java <port> <login> <password> [file]
//
// Listens on 127.0.0.1:<port> (0: any free port) and prints the port it listens on as its first
// line. Speaks UTF-8 lines. Answers "$LGN;<login>;<password>;…" with "SID;<new id>" when login and
// password match the ones given here, else with "ERR;notlogin;<text>". Prints every line a client
// sends. Sends each line typed on its standard input, or read from <file> when one is given, to
// the clients that have logged in, waiting for the first one. Replies to a request with an id
// ("$;<id>;NAME;data") are typed like any other line: ";<id>;NAME;result" or ";<id>;ERR;<code>;<text>".

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicInteger;

public class DispatchServer {
    private static final Set<PrintWriter> clients = new CopyOnWriteArraySet<>();
    private static final AtomicInteger sessions = new AtomicInteger();

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.err.println("usage: java stubs/server/DispatchServer.java <port> <login> <password> [file]");
            System.exit(2);
        }
        ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println(server.getLocalPort());
        InputStream source = args.length > 3 ? new FileInputStream(args[3]) : System.in;
        new Thread(() -> feed(source)).start();
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket, args[1], args[2])).start();
        }
    }

    private static void serve(Socket socket, String login, String password) {
        PrintWriter out = null;
        try (Socket s = socket) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
            out = new PrintWriter(new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8), true);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println(line);
                String[] fields = line.split(";", -1);
                if (!fields[0].equals("$LGN")) {
                    continue;
                }
                if (fields.length > 2 && fields[1].equals(login) && fields[2].equals(password)) {
                    out.println("SID;" + sessions.incrementAndGet());
                    synchronized (clients) {
                        clients.add(out);
                        clients.notifyAll();
                    }
                } else {
                    out.println("ERR;notlogin;Wrong login or password");
                }
            }
        } catch (IOException e) {
            System.err.println(e);
        } finally {
            clients.remove(out);
        }
    }

    private static void feed(InputStream source) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(source, StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                synchronized (clients) {
                    while (clients.isEmpty()) {
                        clients.wait();
                    }
                }
                for (PrintWriter client : clients) {
                    client.println(line);
                }
            }
        } catch (IOException | InterruptedException e) {
            System.err.println(e);
        }
    }
}
