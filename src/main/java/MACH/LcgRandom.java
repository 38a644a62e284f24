package MACH;

public class LcgRandom {
    public long seed = 0;

    // Linear congruential step; returns the state shifted down by 16 bits
    public int next(){
        // Seed wraps modulo 2^64; the low 16 bits are dropped on return.
        seed = seed * 1103515249L + 12347;
        return (int) (seed >> 16);
    }

    public void setSeed(long seed){
        this.seed = seed;
    }
}
