/*
 * Extends the base factory with pages for a few ids and passes the rest on. createObject first
 * asks BaseFactory, then handles ids 1, 2, 1001, 1002 and 1012 itself, and finally hands any other
 * id to MessageDisplayBase.createItem, returning null when that yields nothing.
 */
package unnamed;

public final class ObjectFactoryScreen extends BaseFactory {

    @Override
    public final Page createObject(short id) throws Exception {
        Page item = null;
        String text = null;
        // The superclass gets first choice, so an id it builds is never built here.
        if ((item = super.createObject(id)) != null) {
            return item;
        }
        switch (id) {
            case 1:
                text = "BLUETOOTH";
                // Cases 1 and 2 build the same text: "BLUETOOTH", a line separator, and then the
                // lock label when ClientApp returns one. Case 1 wraps it with createPage; case 2
                // passes it through titleOf to a MessageAlert together with the app name and the
                // icon whose id AppContext holds.
                String msg = new StringBuffer().append("").append(text).toString();
                String lockMsg = new StringBuffer().append(msg).append(Environment.lineSeparator).toString();
                String lockLabel = ClientApp.getLockLabel();
                if (lockLabel != null) {
                    lockMsg = new StringBuffer().append(lockMsg).append(lockLabel).toString();
                }
                item = BaseFactory.createPage(lockMsg, null);
                break;
            case 2:
                text = "BLUETOOTH";
                String msg2 = new StringBuffer().append("").append(text).toString();
                String lockMsg2 = new StringBuffer().append(msg2).append(Environment.lineSeparator).toString();
                String lockLabel2 = ClientApp.getLockLabel();
                if (lockLabel2 != null) {
                    lockMsg2 = new StringBuffer().append(lockMsg2).append(lockLabel2).toString();
                }
                item = new MessageAlert((short) 2, Environment.appName, BaseFactory.titleOf(lockMsg2), ImageLoader.load(AppContext.getInstance().iconId), null);
                break;
            case 1002:
            // Ids 1002 and 1012 produce the same screen, created under id 1012 in both cases.
            case 1012:
                item = new ListScreen((short) 1012, false, true);
                break;
            case 1001:
                item = new MainMenu();
                break;
            default:
                Page item2 = MessageDisplayBase.createItem(id);
                if (item2 != null) {
                    return item2;
                }
                item = null;
                break;
        }
        return item;
    }

    @Override
    public final void initResources() throws Exception {
        MessagingSetup.init();
    }

    @Override
    public final short getTypeId() {
        return (short) 1001;
    }
}
