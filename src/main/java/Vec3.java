/**
 * A vector of three 16.16 fixed-point numbers. Every change returns this, so calls can be chained.
 */
public final class Vec3 {

    int x;
    int y;
    int z;

    public Vec3 copy(Vec3 v) {
        x = v.x;
        y = v.y;
        z = v.z;
        return this;
    }

    public Vec3 set(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3 add(Vec3 v) {
        return translate(v.x, v.y, v.z);
    }

    public Vec3 sub(Vec3 v) {
        // This negates each component, so a component of Integer.MIN_VALUE stays as it is.
        return translate(-v.x, -v.y, -v.z);
    }

    public Vec3 translate(int dx, int dy, int dz) {
        x += dx;
        y += dy;
        z += dz;
        return this;
    }

    public Vec3 scale(int s) {
        // s is 16.16, so 65536 (1.0) leaves the vector as it is and 32768 halves it.
        return set(Image2.mulFixed(x, s), Image2.mulFixed(y, s), Image2.mulFixed(z, s));
    }

    public Vec3 negate() {
        return set(-x, -y, -z);
    }

    /** this += v * s */
    public Vec3 addScaled(Vec3 v, int s) {
        return translate(Image2.mulFixed(v.x, s), Image2.mulFixed(v.y, s), Image2.mulFixed(v.z, s));
    }

    /** Unit length in three dimensions; a zero vector stays as it is. */
    public Vec3 normalize() {
        int length = Image2.length3(x, y, z);
        // The zero check keeps divFixed from dividing by a zero length.
        return length == 0 ? this : set(Image2.divFixed(x, length), Image2.divFixed(y, length), Image2.divFixed(z, length));
    }

    /** Unit length on the ground plane; z (a car's vertical speed) is kept. */
    public Vec3 renormalize() {
        int length = Image2.length2(x, y);
        return length == 0 ? this : set(Image2.divFixed(x, length), Image2.divFixed(y, length), z);
    }

    /** The ground-plane cross product: positive when v lies to the left of this. */
    public int side(Vec3 v) {
        // Example: this = (65536, 0) and v = (0, 65536) give 65536, with v on the left.
        return Image2.mulFixed(x, v.y) - Image2.mulFixed(y, v.x);
    }

    /** The same direction flattened onto the ground plane. */
    public Vec3 perpendicular() {
        // z is cleared first because renormalize keeps z; the result always has z 0.
        z = 0;
        return renormalize();
    }
}
