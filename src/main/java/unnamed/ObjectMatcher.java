/*
 * Declares a two-way comparison: matches and differs each test one object against another.
 */
package unnamed;

 public interface ObjectMatcher {



    public boolean matches(Object a, Object m);

	public boolean differs(Object a2, Object m2);

}
