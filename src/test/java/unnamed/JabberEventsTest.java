package unnamed;

import static org.junit.Assert.fail;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Incoming events the user answers, and the session preferences (705, page Misc) that decide whether they are asked. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JabberEventsTest {

    private static XmppPeer bob;

    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        Emulator.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        if (bob != null) {
            bob.close();
        }
    }

    /** Waits for the question (a form whose text starts so) and answers it with the command. */
    static void answer(String question, String command) throws Exception {
        for (int i = 0; i < 400; i++) {
            Displayable d = Emulator.current();
            for (int k = 0; d instanceof Form && k < ((Form) d).size(); k++) {
                if (((Form) d).get(k) instanceof StringItem && String.valueOf(((StringItem) ((Form) d).get(k)).getText()).startsWith(question)) {
                    XmppPeer.command(d, command);
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no question '" + question + "', showing '" + Emulator.current().getTitle() + "'");
    }

    /** Misc → Options → "Interactive presence subscription" on: bob's subscription request is asked (511) and accepted. */
    @Test
    public void a_interactiveSubscriptionAsksTheUser() throws Exception {
        Emulator.select(XmppPeer.jabberMenu(), "Global setting");
        XmppPeer.command(Emulator.await(Form.class, "Jabber settings"), "Misc");
        Form misc = Emulator.await(Form.class, "[3/3]");
        for (int i = 0; i < 200 && !UserSteps.ticked(misc, "Options:", "Display nickname"); i++) {
            Thread.sleep(50); // the page is filled from the settings once shown
        }
        UserSteps.tick(misc, "Options:", "Interactive presence subscription", true);
        XmppPeer.command(misc, "OK");
        Emulator.await(javax.microedition.lcdui.Alert.class, "Information");
        XmppPeer.connect(XmppPeer.ALICE, "secret");
        Emulator.await(List.class, "Jabber users");
        bob = new XmppPeer(XmppPeer.BOB);
        bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
        answer("A user has subscribe to your presence. Accept ?", "OK");
        answer("Would you activate this contact ?", "OK");
        bob.await("<show>chat</show>"); // accepted: bob sees alice's presence
        bob.await("type='subscribe'"); // and the app asks back (536 answered)
        bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribed'/>");
        XmppPeer.command(JabberChatTest.awaitAlert("[JABBER][" + XmppPeer.BOB + "@localhost]Presence subscription accepted"), "OK");
        // The server may hand the request on once more (it repeats pending requests on a new initial presence): asked again.
        for (int i = 0; i < 40; i++) {
            Displayable d = Emulator.current();
            if (d instanceof Form && ((Form) d).size() > 1 && ((Form) d).get(1) instanceof StringItem) {
                XmppPeer.command(d, "OK");
                for (int k = 0; k < 40 && Emulator.current() == d; k++) {
                    Thread.sleep(50);
                }
            }
            Thread.sleep(50);
        }
    }

    /** Jabber users → Status → presence manager (707): the chosen type and text go out to the contacts. */
    @Test
    public void b_presenceManagerDeclaresTypeAndText() throws Exception {
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Status");
        Form presence = Emulator.await(Form.class, "Presence manager");
        FormFill.type(presence, "Text:", "in a meeting");
        XmppPeer.choose(presence, "Busy");
        XmppPeer.command(presence, "OK");
        String got = bob.await("in a meeting</status>");
        org.junit.Assert.assertTrue(got, got.substring(got.lastIndexOf("<presence")).contains("<show>dnd</show>"));
        Emulator.await(List.class, "Jabber users");
    }

    /** bob's presence change pops up the presence alert (501). */
    @Test
    public void c_presenceChangeAlerts() throws Exception {
        bob.send("<presence><show>away</show><status>back soon</status></presence>");
        JabberChatTest.awaitAlert("A user has changed his presence status:[JABBER] [" + XmppPeer.BOB + "@localhost]");
    }

    /** Contacts > Desactivate / Activate contact(s): after the question, alice's subscription to bob is cancelled and asked again. */
    @Test
    public void d_contactIsUnsubscribedAndSubscribedAgain() throws Exception {
        for (String[] step : new String[][] {{"Desactivate contact(s)", "Unsubscription", "type='unavailable'"}, // bob lost alice's presence
                {"Activate contact(s)", "Subscribtion", "type='subscribe'"}}) {
            XmppPeer.choose(XmppPeer.markAndOpen(XmppPeer.BOB + "@localhost", "Contacts >", "Contacts >"), step[0]);
            answer(step[1] + " to the presence of the following users. Are you sure ?", "OK");
            bob.await(step[2]);
        }
    }

    /** Profiles > Search for contact's profiles: bob's vCard comes in (Live messages → Profiles) and opens in 544. */
    @Test
    public void e_contactsProfileIsFetchedAndShown() throws Exception {
        bob.send("<iq type='set' id='v1'><vCard xmlns='vcard-temp'><NICKNAME>bobby</NICKNAME></vCard></iq>");
        bob.await("id='v1'");
        XmppPeer.choose(XmppPeer.markAndOpen(XmppPeer.BOB + "@localhost", "Profiles >", "Profiles >"), "Search for contact's profiles");
        JabberChatTest.awaitAlert("A profile has been received");
        Emulator.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
        Emulator.select(Emulator.await(List.class, "Live messages"), "Profiles (1/1)");
        List profiles = Emulator.await(List.class, "Profiles");
        for (int i = 0; i < 200 && profiles.size() == 0; i++) {
            Thread.sleep(50);
        }
        Emulator.select(profiles, profiles.getString(0));
        Form card = Emulator.await(Form.class, "CONTACT EDITION");
        org.junit.Assert.assertEquals("bobby", UserSteps.text(card, "Nickname:"));
    }

    /** bob offers a file (SI, in-band bytestreams): the offer is asked (519); refused, bob gets a 403 error. */
    @Test
    public void f_fileOfferIsAskedAndRefused() throws Exception {
        bob.send("<iq type='set' id='ft1' to='" + XmppPeer.ALICE + "@localhost//imessage.png'><si xmlns='http://jabber.org/protocol/si' id='s1'"
                + " mime-type='text/plain' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
                + "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='notes.txt' size='3'/>"
                + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'>"
                + "<field var='stream-method' type='list-single'><option><value>http://jabber.org/protocol/ibb</value></option>"
                + "</field></x></feature></si></iq>");
        answer("A user is sending you a file. Accept ?", "Cancel");
        String got = bob.await("id='ft1'");
        got = got.substring(got.lastIndexOf("<iq")) + bob.await("</iq>");
        org.junit.Assert.assertTrue(got, got.contains("type='error'") && got.contains("code='403'"));
    }
}
