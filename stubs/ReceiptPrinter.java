/*
 * Stand-in for a network receipt printer (a device that cannot be had here). It listens on this
 * machine as an ESC/POS printer does on port 9100, takes each connection as one print job, and
 * turns the GS v 0 raster images of the job into one PNG (stacked top to bottom), printing a line
 * a job. Run: java stubs/ReceiptPrinter.java [port] [folder]
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class ReceiptPrinter {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        File dir = new File(args.length > 1 ? args[1] : ".");
        dir.mkdirs();
        try (ServerSocket server = new ServerSocket(port)) {
            System.out.println("receipt printer listening on port " + port + ", jobs go to " + dir);
            for (int job = 1; ; job++) {
                try (Socket s = server.accept()) {
                    byte[] data = s.getInputStream().readAllBytes();
                    BufferedImage img = render(data);
                    if (img == null) { System.out.println("job " + job + ": " + data.length + " bytes, no raster"); continue; }
                    File out = new File(dir, "job-" + job + ".png");
                    ImageIO.write(img, "png", out);
                    System.out.println("job " + job + ": " + img.getWidth() + "x" + img.getHeight() + " dots -> " + out);
                }
            }
        }
    }

    /** the job's rasters, one under the other; other commands are passed over */
    static BufferedImage render(byte[] d) {
        List<BufferedImage> parts = new ArrayList<>();
        int i = 0;
        while (i < d.length) {
            int b = d[i] & 0xFF;
            if (b == 0x1D && i + 7 < d.length && d[i + 1] == 'v' && d[i + 2] == '0') {
                int row = (d[i + 4] & 0xFF) | (d[i + 5] & 0xFF) << 8;
                int h = (d[i + 6] & 0xFF) | (d[i + 7] & 0xFF) << 8;
                i += 8;
                BufferedImage img = new BufferedImage(row * 8, h, BufferedImage.TYPE_INT_RGB);
                for (int y = 0; y < h; y++)
                    for (int x = 0; x < row * 8; x++) {
                        int k = i + y * row + x / 8;
                        boolean dot = k < d.length && (d[k] & (0x80 >> (x % 8))) != 0;
                        img.setRGB(x, y, dot ? 0x000000 : 0xFFFFFF);
                    }
                parts.add(img);
                i += row * h;
            } else if (b == 0x1D && i + 2 < d.length && d[i + 1] == 'V') {
                i += (d[i + 2] & 0xFF) >= 65 ? 4 : 3;   // cut
            } else if (b == 0x1B && i + 1 < d.length) {
                i += d[i + 1] == 'd' ? 3 : 2;           // feed n lines, or init and other two-byte commands
            } else {
                i++;
            }
        }
        if (parts.isEmpty()) return null;
        int w = 0, h = 0;
        for (BufferedImage p : parts) { w = Math.max(w, p.getWidth()); h += p.getHeight(); }
        BufferedImage all = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = all.createGraphics();
        g.setColor(java.awt.Color.WHITE); g.fillRect(0, 0, w, h);
        int y = 0;
        for (BufferedImage p : parts) { g.drawImage(p, 0, y, null); y += p.getHeight(); }
        g.dispose();
        return all;
    }
}
