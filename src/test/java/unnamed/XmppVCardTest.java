package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class XmppVCardTest {

    /** Editor label and vCard element of each value the profile and the fetched vCard carry, each value its own. */
    private static final String[][] MAIN = {{"First name:", "GIVEN", "Zora"}, {"Last name:", "FAMILY", "Quill"},
        {"Nickname:", "NICKNAME", "zq"}, {"Notes:", "DESC", "n-desc"}};
    private static final String[][] BLOCK = {{"Street:", "STREET"}, {"City:", "LOCALITY"}, {"State:", "REGION"},
        {"Postal code:", "PCODE"}, {"Country:", "CTRY"}, {"EMail 1:", "USERID"}, {"Phone number:", "NUMBER"},
        {"Fax number:", "NUMBER"}, {"Mobile:", "NUMBER"}};

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    /**
     * Profiles >: the saved profile (alice's address under "Jabber identifier:" once logged in) is published with each
     * value under its vCard element; bob's vCard, fetched (Live messages → Profiles), shows each value under its
     * label, his address under "Jabber identifier:".
     */
    @Test
    public void publishesTheSavedProfileAndShowsTheContactsUnderTheirLabels() throws Exception {
        // the contact editor shows its Personal and Work views too
        Emulator.select(Emulator.await(MainMenuScreen.class, null), "Contacts");
        Emulator.command(Emulator.await(ContactsScreen.class, "CONTACTS"), "Options");
        Form options = Emulator.await(Form.class, "CONTACTS OPTIONS");
        ((ChoiceGroup) options.get(0)).setSelectedIndex(0, true);
        ((ChoiceGroup) options.get(0)).setSelectedIndex(1, true);
        FormFill.changed(options, options.get(0));
        Emulator.command(options, "Insert");

        Emulator.select(Emulator.await(MainMenuScreen.class, null), "Profile");
        fill(Emulator.await(Form.class, "PROFIL EDITION[1/3]"), "h", "Next");
        fill(Emulator.await(Form.class, "Personal[2/3]"), "h", "Next");
        Form work = Emulator.await(Form.class, "Work[3/3]");
        FormFill.type(work, "Company:", "w-org");
        FormFill.type(work, "FUnction:", "w-role");
        fill(work, "w", "Save");

        try (XmppPeer bob = new XmppPeer(XmppPeer.BOB)) {
            StringBuffer card = new StringBuffer("<N><FAMILY>Vance</FAMILY><GIVEN>Yuri</GIVEN></N><NICKNAME>yv</NICKNAME>"
                    + "<URL>b-url</URL><DESC>b-desc</DESC><ORG><ORGNAME>b-org</ORGNAME></ORG><ROLE>b-role</ROLE>");
            for (String block : new String[] {"HOME", "WORK"}) {
                card.append("<ADR><" + block + "/>");
                for (int i = 0; i < 5; i++) {
                    card.append(element(BLOCK[i][1], "b" + block + i));
                }
                card.append("</ADR><EMAIL><" + block + "/><INTERNET/><USERID>b" + block + "5</USERID></EMAIL>");
                String[] kinds = {"VOICE", "FAX", "CELL"};
                for (int i = 0; i < 3; i++) {
                    card.append("<TEL><" + block + "/><" + kinds[i] + "/><NUMBER>b" + block + (6 + i) + "</NUMBER></TEL>");
                }
            }
            bob.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'>" + card + "</vCard></iq>");
            bob.await("id='v1'");
            try (XmppPeer alice = new XmppPeer(XmppPeer.ALICE)) { // bob in alice's roster, without presence traffic
                alice.send("<iq type='set' id='r1'><query xmlns='jabber:iq:roster'><item jid='" + XmppPeer.BOB + "@localhost'/></query></iq>");
                alice.await("id='r1'");
            }
            XmppPeer.jabberMenu();
            XmppPeer.connect(XmppPeer.ALICE, "secret");
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back"); // the login put alice's address in the profile
            XmppPeer.command(Emulator.await(ContactFieldItem.class, "Jabber"), "Back");
            Emulator.select(Emulator.await(MainMenuScreen.class, null), "Profile");
            Form profile = Emulator.await(Form.class, "PROFIL EDITION[1/3]");
            assertEquals(XmppPeer.ALICE + "@localhost ", UserSteps.text(profile, "Jabber identifier:") + " "
                    + UserSteps.text(profile, "Bluetooth identifier:"));
            Emulator.command(profile, "Back");
            Emulator.select(XmppPeer.jabberMenu(), "Remote users");
            XmppPeer.choose(XmppPeer.markAndOpen(XmppPeer.BOB + "@localhost", "Profiles >", "Profiles >"), "Publish your profile");
            String got = "";
            for (int i = 0; i < 50 && !got.contains("<GIVEN>"); i++) { // alice has no vCard until the app's is stored
                Thread.sleep(200);
                bob.send("<iq type='get' id='g" + i + "' to='" + XmppPeer.ALICE + "@localhost'><vCard xmlns='vcard-temp'/></iq>");
                got = bob.await("id='g" + i + "'");
                got = bob.await("</iq>");
            }
            for (String[] field : MAIN) {
                assertTrue(got, got.contains(element(field[1], field[2])));
            }
            assertTrue(got, got.contains("<ORGNAME>w-org</ORGNAME>") && got.contains("<ROLE>w-role</ROLE>")
                    && got.contains("<URL>h-url</URL>") && got.contains("<URL>w-url</URL>"));
            for (String block : new String[] {"HOME", "WORK"}) {
                String part = got.substring(got.indexOf("<ADR><" + block));
                for (int i = 0; i < 5; i++) {
                    assertTrue(part, part.contains(element(BLOCK[i][1], block.charAt(0) + "-" + i)));
                }
                String[] kinds = {"INTERNET/><USERID>", "VOICE/><NUMBER>", "FAX/><NUMBER>", "CELL/><NUMBER>"};
                for (int i = 0; i < kinds.length; i++) {
                    assertTrue(got, got.contains(block + "/><" + kinds[i] + block.charAt(0) + "-" + (5 + i) + "<"));
                }
                assertTrue(got, got.contains(block + "/><PREF/><INTERNET/><USERID>" + block.toLowerCase().charAt(0) + "-mail2<"));
            }

            XmppPeer.choose(XmppPeer.markAndOpen(XmppPeer.BOB + "@localhost", "Profiles >", "Profiles >"), "Search for contact's profiles");
            JabberChatTest.awaitAlert("A profile has been received");
            XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
            Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
            List live = Emulator.await(List.class, "Live messages");
            XmppPeer.awaitEntry(live, 2, "Profiles (1/1)");
            Emulator.select(live, "Profiles (1/1)");
            List profiles = Emulator.await(List.class, "Profiles");
            Emulator.select(profiles, profiles.getString(0));
            Form contact = Emulator.await(Form.class, "CONTACT EDITION");
            assertEquals("Yuri Vance yv b-desc " + XmppPeer.BOB + "@localhost ", UserSteps.text(contact, "First name:") + " "
                    + UserSteps.text(contact, "Last name:") + " " + UserSteps.text(contact, "Nickname:") + " "
                    + UserSteps.text(contact, "Notes:") + " " + UserSteps.text(contact, "Jabber identifier:") + " "
                    + UserSteps.text(contact, "Bluetooth identifier:"));
            for (String block : new String[] {"HOME", "WORK"}) {
                Emulator.command(contact, "Next");
                contact = Emulator.await(Form.class, block.equals("HOME") ? "Personal" : "Work");
                for (int i = 0; i < BLOCK.length; i++) {
                    assertEquals(BLOCK[i][0], "b" + block + i, UserSteps.text(contact, BLOCK[i][0]));
                }
                if (block.equals("HOME")) {
                    assertEquals("b-url", UserSteps.text(contact, "Web page:"));
                }
            }
            assertEquals("b-org b-role", UserSteps.text(contact, "Company:") + " " + UserSteps.text(contact, "FUnction:"));
        }
    }

    /** Types a value of its own into each field the vCard carries (prefix h: home and main view, w: work), then the command. */
    private static void fill(Form form, String prefix, String command) throws Exception {
        if (form.getTitle().startsWith("PROFIL")) {
            for (String[] field : MAIN) {
                FormFill.type(form, field[0], field[2]);
            }
        } else {
            FormFill.type(form, "Web page:", prefix + "-url");
            FormFill.type(form, "EMail 2:", prefix + "-mail2");
            for (int i = 0; i < BLOCK.length; i++) {
                FormFill.type(form, BLOCK[i][0], Character.toUpperCase(prefix.charAt(0)) + "-" + i);
            }
        }
        Emulator.command(form, command);
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + value + "</" + name + ">";
    }
}
