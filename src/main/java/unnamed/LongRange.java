/*
 * Holds an inclusive range of long values, with a containment test and a bracketed text form.
 */
package unnamed;

public final class LongRange {
    
    
    public long min;
    public long max;
    
    
    public LongRange(long min, long max) {
        
        this.min = min;
        this.max = max;
        
    }
    
    
    /**
     * Spans the signed 32-bit int range, so contains(2147483648L) is false.
     */
    public LongRange() {
        
        this.min = -2147483648L;
        this.max = 2147483647L;
        
    }

    
    
    public final boolean contains(long value) {
        
        return value >= min && value <= max;
        
    }
    
    
    
    public final String toString() {
    
        return "CLDCCTRange[" + min + ";" + max + "]";
        
    }

}
