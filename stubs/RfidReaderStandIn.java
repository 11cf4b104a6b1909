// Stand-in for the network UHF RFID reader (a device that can't be had here); not part of the app.
// Run: java stubs/RfidReaderStandIn.java <port>
// Listens on 127.0.0.1:<port> and speaks the frame format that LauncherActivity.WebAppInterface
// builds and parses: C8 8C, two-byte big-endian total length, type, data, XOR BCC over the length
// bytes, type and data, then 0D 0A. Each line on standard input names the EPCs (hex, separated by
// spaces) now in its field; an empty line empties it. After a continuous-inventory command (0x82)
// it answers about every 100 ms with one 0x83 frame per tag (PC, EPC, RSSI in tenths of dBm,
// antenna), or a 0x8D status frame with code 1 (no tag) while the field is empty, until a stop
// frame (0x8C). It reports what it receives on standard output.

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HexFormat;
import java.util.List;

public class RfidReaderStandIn {
    private static volatile List<String> field = List.of();
    private static volatile boolean inventory;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        Thread input = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(System.in))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    String tags = line.trim();
                    field = tags.isEmpty() ? List.of() : List.of(tags.split("\\s+"));
                }
            } catch (IOException ignored) {
            }
        });
        input.setDaemon(true);
        input.start();
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            report("listening on " + port);
            while (true) {
                try (Socket client = server.accept()) {
                    report("connected");
                    serve(client);
                } catch (IOException e) {
                    report("connection ended: " + e.getMessage());
                }
                inventory = false;
            }
        }
    }

    private static void serve(Socket client) throws IOException {
        OutputStream out = client.getOutputStream();
        Thread answers = new Thread(() -> {
            try {
                while (!client.isClosed()) {
                    if (inventory) {
                        List<String> tags = field;
                        if (tags.isEmpty()) {
                            send(out, 0x8D, new byte[] {1});
                        }
                        for (String epc : tags) {
                            send(out, 0x83, tagData(HexFormat.of().parseHex(epc)));
                        }
                    }
                    Thread.sleep(100);
                }
            } catch (IOException | InterruptedException ignored) {
            }
        });
        answers.setDaemon(true);
        answers.start();
        DataInputStream in = new DataInputStream(client.getInputStream());
        while (true) {
            if (in.readUnsignedByte() != 0xC8 || in.readUnsignedByte() != 0x8C) {
                report("skipped bytes outside a frame");
                continue;
            }
            byte[] frame = new byte[in.readUnsignedShort()];
            frame[0] = (byte) 0xC8;
            frame[1] = (byte) 0x8C;
            frame[2] = (byte) (frame.length >> 8);
            frame[3] = (byte) frame.length;
            in.readFully(frame, 4, frame.length - 4);
            int type = frame[4] & 0xFF;
            if (bcc(frame, frame.length - 3) != (frame[frame.length - 3] & 0xFF)) {
                report("bad BCC in a frame of type " + Integer.toHexString(type));
            } else if (type == 0x82) {
                inventory = true;
                report("continuous inventory started");
            } else if (type == 0x8C) {
                inventory = false;
                report("continuous inventory stopped");
            } else {
                report("unknown command " + Integer.toHexString(type));
            }
        }
    }

    private static byte[] tagData(byte[] epc) {
        int rssi = -550;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        data.write(((epc.length / 2) << 3) & 0xFF);
        data.write(0x00);
        data.writeBytes(epc);
        data.write(rssi >> 8);
        data.write(rssi);
        data.write(1);
        return data.toByteArray();
    }

    private static synchronized void send(OutputStream out, int type, byte[] data) throws IOException {
        byte[] frame = new byte[data.length + 8];
        frame[0] = (byte) 0xC8;
        frame[1] = (byte) 0x8C;
        frame[2] = (byte) (frame.length >> 8);
        frame[3] = (byte) frame.length;
        frame[4] = (byte) type;
        System.arraycopy(data, 0, frame, 5, data.length);
        frame[frame.length - 3] = (byte) bcc(frame, frame.length - 3);
        frame[frame.length - 2] = 0x0D;
        frame[frame.length - 1] = 0x0A;
        out.write(frame);
        out.flush();
    }

    /** XOR of the length bytes, the type and the data: frame[2] up to, not including, end. */
    private static int bcc(byte[] frame, int end) {
        int bcc = 0;
        for (int i = 2; i < end; i++) {
            bcc ^= frame[i] & 0xFF;
        }
        return bcc;
    }

    private static void report(String event) {
        System.out.println(event);
        System.out.flush();
    }
}
