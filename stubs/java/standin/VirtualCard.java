/*
 * Stand-in of a contactless card, for the vpcd virtual reader driver of pcscd (Debian package
 * vsmartcard-vpcd). Run as: java VirtualCard.java CARDFILE [PORT]; it stays on the reader until
 * its standard input ends.
 *
 * Card file: the ATR in hex, then one line a command and its reply in hex; blank lines and lines
 * starting with # are skipped. A command it does not hold gets 6A82.
 */
package standin;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Map;

public class VirtualCard {

    private static final HexFormat hex = HexFormat.of().withUpperCase();

    private byte[] atr;
    private final Map<String, byte[]> replies = new HashMap<>();

    public VirtualCard(Path cardFile) throws IOException {
        for (String line : Files.readAllLines(cardFile)) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (atr == null) {
                atr = hex.parseHex(words[0]);
            } else {
                replies.put(words[0].toUpperCase(), hex.parseHex(words[1]));
            }
        }
    }

    public byte[] getAtr() {
        return atr;
    }

    /** The reply to a command APDU. */
    public byte[] answer(byte[] command) {
        return replies.getOrDefault(hex.formatHex(command), new byte[] {0x6A, (byte) 0x82});
    }

    public static void main(String[] args) throws Exception {
        VirtualCard card = new VirtualCard(Path.of(args[0]));
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
        try (Socket socket = new Socket("localhost", port)) {
            Thread input = new Thread(() -> {
                try {
                    while (System.in.read() >= 0) {
                    }
                } catch (IOException ex) {
                }
                System.exit(0);
            });
            input.setDaemon(true);
            input.start();
            System.out.println("Card on the reader at port " + port + "; end the input to take it off");
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                // each message is a 2-byte big-endian length, then the bytes
                byte[] message = new byte[in.readUnsignedShort()];
                in.readFully(message);
                byte[] reply;
                if (message.length == 1) {
                    // control: 0 power off, 1 power on, 2 reset, 4 ATR
                    if (message[0] != 4) {
                        continue;
                    }
                    reply = card.getAtr();
                } else {
                    reply = card.answer(message);
                    System.out.println(hex.formatHex(message) + " -> " + hex.formatHex(reply));
                }
                out.writeShort(reply.length);
                out.write(reply);
                out.flush();
            }
        }
    }
}
