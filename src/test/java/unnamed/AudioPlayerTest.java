package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/** The audio player (541): what the gallery opens for audio when the program runs without its media worker. */
public class AudioPlayerTest {

    @Test
    public void wavPlaysAndPausesWithVolumeCommands() throws Exception {
        ChatController.enabled = false;
        MultimediaTest.startWithCard();
        List gallery = MultimediaTest.gallery();
        MultimediaTest.importFile(gallery, "beep.wav");
        Emulator.select(UserSteps.awaitEntries("Multimedia", "beep.wav"), "beep.wav");
        Form player = Emulator.await(Form.class, "Audio player");
        assertEquals("beep.wav", FormFill.field(player, "Name:").getString());
        Emulator.command(player, "Play");
        for (int i = 0; i < 100 && !SilentMixer.running; i++) {
            Thread.sleep(50);
        }
        assertTrue(SilentMixer.running);
        Emulator.command(player, "Volume ++");
        Emulator.command(player, "Volume --");
        Emulator.command(player, "Pause");
        for (int i = 0; i < 100 && SilentMixer.running; i++) {
            Thread.sleep(50);
        }
        assertFalse(SilentMixer.running);
        Emulator.command(player, "Back");
        Emulator.await(DownloadPage.class, "Multimedia");
    }
}
