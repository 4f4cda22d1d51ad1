package unnamed;

/**
 * Pairs an id with a Monitor; device stays null until assigned.
 */
public class DeviceEntry {
    public int id;
    public com.selvovo.hwmonitorpro.Monitor device;
}
