package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.Socket;
import java.security.MessageDigest;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Issue 6, job 8: files from and to bob (SI file transfer), by in-band bytestreams (data in messages, the IBB of
 * the app's time) and by SOCKS5 bytestreams through Prosody's proxy65 (proxy.localhost, 127.0.0.1:5000).
 * Received files land in Live messages → Multimedia (a PNG); sent ones come from the gallery (Send other >).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class XmppFileTransferTest {

    static final String IBB = "http://jabber.org/protocol/ibb", SOCKS5 = "http://jabber.org/protocol/bytestreams";
    private static final String BOB_FULL = XmppPeer.BOB + "@localhost/peer";
    private static String alice; // the app's full jid
    private static byte[] png;
    private static XmppPeer bob;
    private static XmppRelay relay;

    /** The gallery holds red.png; alice is logged in with host localhost (the app finds the proxy there); bob is her contact. */
    @BeforeClass
    public static void start() throws Exception {
        XmppPeer.startServer();
        MultimediaTest.startWithCard();
        png = java.nio.file.Files.readAllBytes(new java.io.File("target/fs/card/red.png").toPath());
        MultimediaTest.importFile(MultimediaTest.gallery(), "red.png");
        Emulator.command(UserSteps.awaitEntries("Multimedia", "red.png"), "Back");
        bob = new XmppPeer(XmppPeer.BOB);
        relay = new XmppRelay();
        XmppPeer.jabberMenu();
        relay.connect(XmppPeer.ALICE);
        bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribe'/>");
        String got = bob.await("<show>chat</show>"); // accepted: bob sees alice
        alice = attr(got.substring(got.lastIndexOf("<presence")), "from");
        bob.await("type='subscribe'"); // and she asks back
        bob.send("<presence to='" + XmppPeer.ALICE + "@localhost' type='subscribed'/><presence/>");
        XmppPeer.mark(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost");
    }

    @AfterClass
    public static void stop() throws Exception {
        bob.close();
        relay.close();
    }

    @Test
    public void a_receivesAFileInBand() throws Exception {
        offer("s1", "in-band.png", IBB);
        bob.send("<iq type='set' id='o1' to='" + alice + "'><open xmlns='" + IBB + "' sid='s1' block-size='4096'/></iq>");
        bob.await("id='o1'");
        bob.send("<message to='" + alice + "'><data xmlns='" + IBB + "' sid='s1' seq='0'>"
                + java.util.Base64.getEncoder().encodeToString(png) + "</data></message>");
        bob.send("<iq type='set' id='c1' to='" + alice + "'><close xmlns='" + IBB + "' sid='s1'/></iq>");
        String done = bob.await("id='c1'"); // the file is complete, and the app closes the stream it was sent on
        assertEquals("s1", attr(done.substring(done.indexOf("<close")), "sid"));
        assertReceived(1, "in-band.png");
    }

    @Test
    public void b_sendsAFileInBand() throws Exception {
        String offer = sendRedPng();
        bob.send(accept(offer, IBB));
        String open = bob.await("</iq>");
        bob.send("<iq type='result' id='" + attr(open.substring(open.lastIndexOf("<iq")), "id") + "' to='" + alice + "'/>");
        String data = bob.await("</iq>"); // the data messages, then the close
        String close = data.substring(data.lastIndexOf("<iq"));
        assertEquals(attr(offer.substring(offer.indexOf("<si")), "id"), attr(close.substring(close.indexOf("<close")), "sid"));
        data = data.substring(data.indexOf('>', data.indexOf("<data")) + 1, data.indexOf("</data>"));
        assertArrayEquals(png, java.util.Base64.getMimeDecoder().decode(data));
        bob.send("<iq type='result' id='" + attr(close, "id") + "' to='" + alice + "'/>");
        Emulator.await(List.class, "Jabber users");
    }

    @Test
    public void c_receivesAFileBySocks5ThroughTheProxy() throws Exception {
        offer("s2", "socks5.png", SOCKS5);
        bob.send("<iq type='set' id='h2' to='" + alice + "'><query xmlns='" + SOCKS5 + "' sid='s2' mode='tcp'>"
                + "<streamhost jid='proxy.localhost' host='127.0.0.1' port='5000'/></query></iq>");
        bob.await("id='h2'");
        bob.await("<streamhost-used jid='proxy.localhost'/>"); // alice is connected to the proxy
        try (Socket link = socks5("s2", BOB_FULL, alice)) {
            bob.send("<iq type='set' id='a2' to='proxy.localhost'><query xmlns='" + SOCKS5 + "' sid='s2'><activate>" + alice
                    + "</activate></query></iq>");
            bob.await("id='a2'");
            link.getOutputStream().write(png);
            assertEquals(-1, link.getInputStream().read()); // the app has read the file and closed its link
            assertReceived(2, "socks5.png");
        }
    }

    @Test
    public void d_sendsAFileBySocks5ThroughTheProxy() throws Exception {
        String offer = sendRedPng();
        bob.send(accept(offer, SOCKS5));
        String hosts = bob.await("</iq>");
        hosts = hosts.substring(hosts.lastIndexOf("<iq"));
        assertEquals("proxy.localhost", attr(hosts.substring(hosts.indexOf("<streamhost")), "jid"));
        try (Socket link = socks5(attr(offer.substring(offer.indexOf("<si")), "id"), alice, BOB_FULL)) {
            bob.send("<iq type='result' id='" + attr(hosts, "id") + "' to='" + alice + "'><query xmlns='" + SOCKS5 + "'>"
                    + "<streamhost-used jid='proxy.localhost'/></query></iq>");
            byte[] got = new byte[png.length];
            new DataInputStream(link.getInputStream()).readFully(got); // alice activated the stream and wrote the file
            assertArrayEquals(png, got);
        }
        // the send's progress form ends without an error (its Cancel then leads to the main menu)
        Form progress = Emulator.await(Form.class, "Processing");
        for (int i = 0; i < 200 && !"Operation finished".equals(((StringItem) progress.get(1)).getText()); i++) {
            Thread.sleep(50);
        }
        assertEquals("Operation finished", ((StringItem) progress.get(1)).getText());
    }

    /** bob offers a PNG by SI with one stream method; alice accepts the question and the app picks that method. */
    private static void offer(String sid, String name, String method) throws Exception {
        bob.send("<iq type='set' id='si-" + sid + "' to='" + alice + "'><si xmlns='http://jabber.org/protocol/si' id='" + sid
                + "' mime-type='image/png' profile='http://jabber.org/protocol/si/profile/file-transfer'>"
                + "<file xmlns='http://jabber.org/protocol/si/profile/file-transfer' name='" + name + "' size='" + png.length + "'/>"
                + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='form'><field var='stream-method'"
                + " type='list-single'><option><value>" + method + "</value></option></field></x></feature></si></iq>");
        JabberEventsTest.answer("A user is sending you a file. Accept ?", "OK");
        bob.await("id='si-" + sid + "'");
        bob.await("<value>" + method + "</value>");
    }

    /** The file is in Live messages → Multimedia (the n-th there) from bob and opens in the image viewer; back to the users list. */
    private static void assertReceived(int n, String name) throws Exception {
        XmppPeer.command(Emulator.await(List.class, "Jabber users"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Live messages");
        List live = Emulator.await(List.class, "Live messages");
        for (int i = 0; i < 200 && !live.getString(3).endsWith("/" + n + ")"); i++) {
            Thread.sleep(50); // the count of files in Multimedia (unread/all)
        }
        assertEquals("Multimedia (1/" + n + ")", live.getString(3));
        Emulator.select(live, live.getString(3));
        List media = XmppPeer.mark(Emulator.await(List.class, "Multimedia"), XmppPeer.BOB + "@localhost> " + name);
        Emulator.select(media, XmppPeer.BOB + "@localhost> " + name);
        Form viewer = Emulator.await(Form.class, "Image"); // the PNG as bob sent it
        assertEquals(4, ((ImageItem) viewer.get(1)).getImage().getWidth());
        assertEquals(3, ((ImageItem) viewer.get(1)).getImage().getHeight());
        Emulator.command(viewer, "Back");
        Emulator.command(FormFill.next(viewer), "Back");
        Emulator.command(Emulator.await(List.class, "Live messages"), "Back");
        Emulator.select(Emulator.await(ContactFieldItem.class, "Jabber"), "Remote users");
        Emulator.await(List.class, "Jabber users");
    }

    /** Jabber users → bob → Send other > → Send multimedia → red.png; returns the app's SI offer as bob got it. */
    private static String sendRedPng() throws Exception {
        List users = XmppPeer.mark(Emulator.await(List.class, "Jabber users"), XmppPeer.BOB + "@localhost");
        XmppPeer.command(users, "Send other >");
        XmppPeer.choose(Emulator.await(Form.class, "Send other"), "Send multimedia");
        Emulator.select(UserSteps.awaitEntries("Multimedia", "red.png"), "red.png");
        String offer = bob.await("</si></iq>");
        return offer.substring(offer.lastIndexOf("<iq"));
    }

    /** bob's answer to the app's SI offer (the stanza as bob got it): the method chosen. */
    static String accept(String offer, String method) {
        return "<iq type='result' id='" + attr(offer, "id") + "' to='" + attr(offer, "from") + "'><si xmlns='http://jabber.org/protocol/si'>"
                + "<feature xmlns='http://jabber.org/protocol/feature-neg'><x xmlns='jabber:x:data' type='submit'>"
                + "<field var='stream-method'><value>" + method + "</value></field></x></feature></si></iq>";
    }

    /** bob's SOCKS5 link to the proxy for the stream (XEP-0065: the address is the SHA-1 of sid, initiator and target). */
    private static Socket socks5(String sid, String initiator, String target) throws Exception {
        Socket link = new Socket("127.0.0.1", 5000);
        link.setSoTimeout(20000);
        DataInputStream in = new DataInputStream(link.getInputStream());
        link.getOutputStream().write(new byte[] {5, 1, 0});
        in.readFully(new byte[2]);
        StringBuilder hash = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-1").digest((sid + initiator + target).getBytes("UTF-8"))) {
            hash.append(String.format("%02x", b));
        }
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        request.write(new byte[] {5, 1, 0, 3, 40});
        request.write(hash.toString().getBytes("US-ASCII"));
        request.write(new byte[] {0, 0});
        link.getOutputStream().write(request.toByteArray());
        in.readFully(new byte[47]);
        return link;
    }

    /** The value of the first attribute of that name in the stanza text. */
    static String attr(String xml, String name) {
        int at = xml.indexOf(" " + name + "='") + name.length() + 3;
        return xml.substring(at, xml.indexOf('\'', at));
    }
}
