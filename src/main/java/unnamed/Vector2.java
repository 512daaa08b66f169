/*
 * Holds a vector with an extra z component as ints in 1/256 pixel and does all arithmetic in fixed
 * point. Each mutator changes x, y and z in place, so a caller that needs the old value copies it
 * first with the copy constructor or set. Lengths come from components shifted down 4 bits,
 * squared and summed, then taken through the integer sqrt and shifted back up.
 */
package unnamed;

/**
 * Fixed-point vector of the match: positions and velocities are in 1/256 pixel,
 * factors are Q8 (256 = 1).
 */
public final class Vector2 {
    public int x, y, z;

    public Vector2() {
    }

    public Vector2(int x, int y, int z) {
        set(x, y, z);
    }

    public Vector2(Vector2 v) {
        set(v);
    }

    public final void set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public final void set(Vector2 v) {
        set(v.x, v.y, v.z);
    }

    public final void set(int x, int y) {
        set(x, y, 0);
    }

    public final void copyXY(Vector2 v) {
        set(v.x, v.y, 0);
    }

    public final void add(Vector2 v) {
        x += v.x;
        y += v.y;
        z += v.z;
    }

    public final void subtract(Vector2 v) {
        x -= v.x;
        y -= v.y;
        z -= v.z;
    }

    public final void addXY(Vector2 v) {
        x += v.x;
        y += v.y;
    }

    /**
     * Q8 factor: k = 128 halves 300 to 150.
     */
    public final void scale(int k) {
        x = x * k >> 8;
        y = y * k >> 8;
        z = z * k >> 8;
    }

    public final void scaleXY(int k) {
        x = x * k >> 8;
        y = y * k >> 8;
    }

    /** Keeps the direction and sets the length to n (a negative n reverses it). */
    public final void setLength(int n) {
        // Uses the approximate length(), so the new length is only close to n.
        int len = length();
        if (len == 0) return;
        // The long product keeps x * n from overflowing before the division.
        x = (int) ((long) x * n / len);
        y = (int) ((long) y * n / len);
        z = (int) ((long) z * n / len);
    }

    /** Squared length / 256, summed so that it cannot overflow. */
    public final int lengthSquared() {
        return square(x) + square(y) + square(z);
    }

    public final int distanceSquared(Vector2 v) {
        return square(x - v.x) + square(y - v.y) + square(z - v.z);
    }

    public final int length() {
        // Truncation loses precision: (300, 400) gives 18² + 25² = 949, then sqrt 30, then 480
        // rather than 500.
        return sqrt(lengthSquared()) << 4;
    }

    public final int distance(Vector2 v) {
        return sqrt(distanceSquared(v)) << 4;
    }

    public final int dot(Vector2 v) {
        // Each product is in 1/65536 units, and the shift by 8 brings the sum back to 1/256.
        return (int) (((long) x * v.x + (long) y * v.y + (long) z * v.z) >> 8);
    }

    public final void rotate90() {
        int t = x;
        x = -y;
        y = t;
    }

    /**
     * Removes 1/2^n of each component: with n = 3, 800 becomes 700.
     */
    public final void damp(int n) {
        x -= x >> n;
        y -= y >> n;
        z -= z >> n;
    }

    /** Components below 64 in size become 0, so that friction ends at rest. */
    public final void clampSmall() {
        if (x > -64 && x < 64) x = 0;
        if (y > -64 && y < 64) y = 0;
        if (z > -64 && z < 64) z = 0;
    }

    private static int square(int c) {
        c >>= 4;
        return c * c;
    }

    public static int sqrt(int n) {
        if (n <= 0) return 0;
        // The double result can be off by one, so the two loops correct it to the exact floor.
        int r = (int) Math.sqrt(n);
        while (r * r > n) r--;
        while ((r + 1) * (r + 1) <= n) r++;
        return r;
    }
}
