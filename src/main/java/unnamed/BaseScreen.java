package unnamed;

/**
 * Before start-up, and only with no splash text, resources load from the longer path instead of
 * "/".
 */
public abstract class BaseScreen extends ResourceTable {

    public BaseScreen() {

        // Resource path depends on the start-up state of the application
        super(
            (short) 8000, 
				( !App.getInstance().started && 
					App.getSplashText() == null ) 
				? "/resource/tools/micro/midp/optional/bluetooth/image/" : "/" );
        
    }

}
