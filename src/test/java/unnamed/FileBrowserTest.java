package unnamed;

import static org.junit.Assert.assertArrayEquals;

import java.io.File;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Issue 5, jobs 5 and 6: the JSR-75 file browser (548) picks a picture into the media list, and the
 * media item is saved to a chosen folder (549) and reads back the same. MicroEmulator's roots are the
 * folders under ${user.home}/.microemulator/filesystem: the test makes its own.
 */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class FileBrowserTest {

    private static File folder;
    private static File home;

    @BeforeClass
    public static void start() throws Exception {
        home = Files.createTempDirectory("fsroot").toFile();
        folder = new File(home, ".microemulator/filesystem/c/pics");
        folder.mkdirs();
        Files.copy(new File("src/main/resources/imessage.png").toPath(), new File(folder, "pic.png").toPath());
        System.setProperty("user.home", home.getPath());
        Emulator.start();
    }

    @Test
    public void aPictureIsPickedFromAFolderAndSavedToAnother() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Multimedia");
        Emulator.command(Emulator.await(List.class, "Multimedia"), "OK");
        Emulator.select(UserSteps.awaitEntries("", "c/"), "c/");
        Emulator.select(UserSteps.awaitEntries("c/:", "..", "pics/"), "pics/");
        Emulator.select(UserSteps.awaitEntries("c/pics/:", "..", "pic.png"), "..");
        Emulator.select(UserSteps.awaitEntries("c/:", "..", "pics/"), "pics/");
        List files = UserSteps.awaitEntries("c/pics/:", "..", "pic.png");
        files.setSelectedIndex(1, true);
        Emulator.command(files, "OK");

        Emulator.select(UserSteps.awaitEntries("Multimedia", "pic.png"), "pic.png");
        Emulator.command(Emulator.await(Form.class, "Image"), "Finish");
        Emulator.select(UserSteps.awaitEntries("", "c/"), "c/");
        Emulator.select(UserSteps.awaitEntries("c/:", "..", "pics/"), "pics/");
        Emulator.command(UserSteps.awaitEntries("c/pics/:", "..", "pic.png"), "Save");
        Form name = Emulator.await(Form.class, "");
        UserSteps.type(name, "File name:", "copy.png");
        Emulator.command(name, "OK");
        Emulator.command(UserSteps.awaitEntries("c/pics/:", "..", "copy.png", "pic.png"), "Cancel");
        assertArrayEquals(Files.readAllBytes(new File(folder, "pic.png").toPath()), Files.readAllBytes(new File(folder, "copy.png").toPath()));
        Emulator.command(Emulator.await(Form.class, "Image"), "Back");
        Emulator.command(Emulator.await(List.class, "Multimedia"), "Back");
    }

    /** Save mode: the folder command makes a folder, the list shows it at once, and a file is saved into it. */
    @Test
    public void folderIsCreatedThenAFileSavedInIt() throws Exception {
        Emulator.select(Emulator.await(List.class, ImBaseScreen.appTitle), "Multimedia");
        List media = Emulator.await(List.class, "Multimedia");
        if (media.size() == 0) {
            Emulator.command(media, "OK");
            Emulator.select(UserSteps.awaitEntries("", "c/"), "c/");
            Emulator.select(UserSteps.awaitEntries("c/:", "..", "pics/"), "pics/");
            List files = UserSteps.awaitEntries("c/pics/:", "..", "pic.png");
            files.setSelectedIndex(1, true);
            Emulator.command(files, "OK");
        }
        Emulator.select(UserSteps.awaitEntries("Multimedia", "pic.png"), "pic.png");
        Emulator.command(Emulator.await(Form.class, "Image"), "Finish");
        Emulator.select(UserSteps.awaitEntries("", "c/"), "c/");
        Emulator.command(UserSteps.awaitEntries("c/:", "..", "pics/"), "Load");
        Form name = Emulator.await(Form.class, "");
        UserSteps.type(name, "Directory name:", "made");
        Emulator.command(name, "OK");
        Emulator.select(UserSteps.awaitEntries("c/:", "..", "made/", "pics/"), "made/");
        Emulator.command(UserSteps.awaitEntries("c/made/:", ".."), "Save");
        name = Emulator.await(Form.class, "");
        UserSteps.type(name, "File name:", "in.png");
        Emulator.command(name, "OK");
        UserSteps.awaitEntries("c/made/:", "..", "in.png");
        assertArrayEquals(Files.readAllBytes(new File(folder, "pic.png").toPath()),
                Files.readAllBytes(new File(home, ".microemulator/filesystem/c/made/in.png").toPath()));
    }
}
