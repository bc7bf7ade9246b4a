package unnamed;

public final class BluetoothStrings extends BaseScreen
{
    /**
     * Bluetooth status and service labels, in a fixed order.
     */
    public final Object[] createItems() {
        return new Object[] { "Bluetooth is inactive. Activate it please.", "Remote services", "Local services", "Bluetooth connection:" };
    }
}
