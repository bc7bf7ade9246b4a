/*
 * Holds descriptive strings for one device plus a kind field that starts at STATE_IDLE. clear
 * nulls every string but leaves kind unchanged.
 */
package unnamed;

 public final class DeviceInfo {


        public static int STATE_IDLE	= 0;
        public static int STATE_ACTIVE	= 1;
        public static int STATE_DONE	= 2;

	  public String name;
      public String address;
      public String type;
      public String url;
      public String description;
	  public String path;
      public int kind = STATE_IDLE;


    public DeviceInfo(String label) {
        this.name = label;
	}


    public final void clear(){
		this.address = null;
		this.name = null;
		this.type = null;
		this.path = null;
		this.url = null;
		this.description = null;
		}


}
