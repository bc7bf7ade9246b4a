package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The gallery's jobs in order: import (a), play and view (b), the capture page (c), save to a file (d). Files come from a JSR-75 root made here. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MultimediaTest {

    private static final File ROOT = new File("target/fs/card");

    @BeforeClass
    public static void start() throws Exception {
        startWithCard();
    }

    /** Makes the card root with a WAV and a PNG, registers it as MicroEmulator's JSR-75 file system and starts. */
    static void startWithCard() throws Exception {
        File root = ROOT;
        for (File old : root.listFiles() == null ? new File[0] : root.listFiles()) {
            old.delete();
        }
        root.mkdirs();
        byte[] samples = new byte[800];
        java.util.Arrays.fill(samples, (byte) 128);
        write(new File(root, "beep.wav"), concat("RIFF".getBytes(), le(36 + samples.length), "WAVEfmt ".getBytes(), le(16),
                new byte[] {1, 0, 1, 0}, le(8000), le(8000), new byte[] {1, 0, 8, 0}, "data".getBytes(), le(samples.length), samples));
        write(new File(root, "red.png"), png(4, 3));
        // MicroEmulator's JSR-75: each folder under fsRoot is a FileConnection root.
        Map<String, String> config = new HashMap<String, String>();
        config.put("fsRoot", root.getParentFile().getAbsolutePath());
        new org.microemu.cldc.file.FileSystem().registerImplementation(config);
        Emulator.start();
    }

    static List gallery() throws Exception {
        Emulator.select(Emulator.await(MainMenuScreen.class, null), "Multimedia");
        return Emulator.await(DownloadPage.class, "Multimedia");
    }

    /** OK on the gallery opens the file browser; the file is picked in the card root and read in. */
    static void importFile(List gallery, String name) throws Exception {
        Emulator.command(gallery, "OK");
        Emulator.select(Emulator.await(FileBrowserScreen.class, null), "card/");
        List browser = Emulator.await(FileBrowserScreen.class, "card/");
        for (int i = 0; i < 100 && browser.size() < 3; i++) {
            Thread.sleep(50);
        }
        browser.setSelectedIndex(java.util.Arrays.asList(UserSteps.entries(browser)).indexOf(name), true);
        Emulator.command(browser, "OK");
        Emulator.await(DownloadPage.class, "Multimedia");
    }

    @Test
    public void aGalleryImportsAWavAndAPngShowsTheirTypeIconsAndDeletesOne() throws Exception {
        List gallery = gallery();
        importFile(gallery, "beep.wav");
        importFile(gallery, "red.png");
        gallery = UserSteps.awaitEntries("Multimedia", "beep.wav", "red.png");
        assertSame(MediaTypes.AUDIO_ICON, gallery.getImage(0));
        assertSame(MediaTypes.IMAGE_ICON, gallery.getImage(1));

        importFile(gallery, "beep.wav");
        gallery = UserSteps.awaitEntries("Multimedia", "beep.wav", "beep.wav", "red.png");
        gallery.setSelectedIndex(1, true);
        Emulator.command(gallery, "Delete selected media");
        Form question = (Form) FormFill.next(gallery);
        assertEquals("Delete the selected items?\nbeep.wav", ((StringItem) question.get(1)).getText().trim());
        Emulator.command(question, "OK");
        UserSteps.awaitEntries("Multimedia", "beep.wav", "red.png");
        Emulator.command(gallery, "Back");
    }

    @Test
    public void bImageViewerShowsTheImportedPng() throws Exception {
        Emulator.select(gallery(), "red.png");
        Form viewer = Emulator.await(Form.class, "Image");
        assertEquals("red.png", FormFill.field(viewer, "Name:").getString());
        Image image = ((ImageItem) viewer.get(1)).getImage();
        assertEquals(4, image.getWidth());
        assertEquals(3, image.getHeight());
        Emulator.command(viewer, "Back");
        Emulator.command(Emulator.await(DownloadPage.class, "Multimedia"), "Back");
    }

    @Test
    public void bPlayingTheWavStartsMmapiAndBackStopsIt() throws Exception {
        Emulator.select(gallery(), "beep.wav");
        Form page = Emulator.await(Form.class, "Media");
        assertEquals("beep.wav", ((StringItem) page.get(1)).getText());
        assertTrue(SilentMixer.running);
        Emulator.command(page, "Back");
        Emulator.command(Emulator.await(DownloadPage.class, "Multimedia"), "Back");
        assertFalse(SilentMixer.running);
    }

    @Test
    public void cNewAudioShowsRecordingUnavailable() throws Exception {
        Emulator.command(gallery(), "New audio");
        Form page = Emulator.await(Form.class, "Media");
        assertEquals("!!RECORDING UNAVAILABLE!!", ((StringItem) page.get(1)).getText());
        Emulator.command(page, "Back");
        Emulator.command(Emulator.await(DownloadPage.class, "Multimedia"), "Back");
    }

    @Test
    public void dImageIsSavedToAFileByteForByte() throws Exception {
        Emulator.select(gallery(), "red.png");
        Emulator.command(Emulator.await(Form.class, "Image"), "Finish");
        Emulator.select(Emulator.await(FileBrowserScreen.class, null), "card/");
        Emulator.command(UserSteps.awaitEntries("card/", "..", "beep.wav", "red.png"), "Save");
        Form name = Emulator.await(Form.class, "");
        FormFill.type(name, "File name:", "copy.png");
        Emulator.command(name, "OK");
        UserSteps.awaitEntries("card/", "..", "beep.wav", "copy.png", "red.png");
        assertArrayEquals(read(new File(ROOT, "red.png")), read(new File(ROOT, "copy.png")));
    }

    private static byte[] read(File file) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.FileInputStream(file));
        byte[] bytes = new byte[(int) file.length()];
        in.readFully(bytes);
        in.close();
        return bytes;
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    private static byte[] le(int v) {
        return new byte[] {(byte) v, (byte) (v >> 8), (byte) (v >> 16), (byte) (v >> 24)};
    }

    private static byte[] be(int v) {
        return new byte[] {(byte) (v >> 24), (byte) (v >> 16), (byte) (v >> 8), (byte) v};
    }

    private static byte[] concat(byte[]... parts) throws Exception {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p);
        }
        return out.toByteArray();
    }

    private static byte[] chunk(String type, byte[] data) throws Exception {
        CRC32 crc = new CRC32();
        crc.update(concat(type.getBytes(), data));
        return concat(be(data.length), type.getBytes(), data, be((int) crc.getValue()));
    }

    private static byte[] png(int w, int h) throws Exception {
        byte[] raw = new byte[h * (1 + 3 * w)];
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        byte[] z = new byte[256];
        z = java.util.Arrays.copyOf(z, deflater.deflate(z));
        return concat(new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10},
                chunk("IHDR", concat(be(w), be(h), new byte[] {8, 2, 0, 0, 0})), chunk("IDAT", z), chunk("IEND", new byte[0]));
    }
}
