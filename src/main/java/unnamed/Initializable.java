/*
 * Declares one initialization callback that receives a BackgroundTask2.
 */
package unnamed;

public interface Initializable {
    void initialize(BackgroundTask2 task) throws Exception;
}
