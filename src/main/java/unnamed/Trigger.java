/*
 * Tests a moving object against one piece of collision geometry and bounces it on contact. apply
 * picks the test by mode: 0 is a sphere around origin, 1 to 3 are rectangles lying across the z, y
 * or x axis, and 4 and 6 are cylinders along x and z; any other mode never hits. A hit changes the
 * object's position or velocity and clears MatchScreen.ballKicked, while a miss returns -1.
 */
package unnamed;

public final class Trigger {
	/**
	 * width and height bound the rectangles in x and y, and range bounds them in z. width is also
	 * the radius for modes 0 and 6, and height the radius for mode 4, each widened by 640 in
	 * intercept.
	 */
	public int mode, range, bounceSpeed, height, width;
	public Vector2 origin;

	/**
	 * These scratch vectors are static and shared by every Trigger, so tests must not run
	 * concurrently.
	 */
	private static final Vector2 scratchA = new Vector2(), scratchB = new Vector2(), scratchC = new Vector2(), scratchD = new Vector2();

    /**
     * Creates a trigger object.
     */
    public Trigger(int mode, int x, int y, int z, int w, int h, int range, int bounceSpeed) {
        this.mode = mode;
        this.origin = new Vector2(x, y, z);
        this.width = w;
        this.height = h;
        this.range = range;
        this.bounceSpeed = bounceSpeed;
    }
    
    public final int apply(Player player) {
    	int index = -1;
        switch (mode) {
            case 0:
                index = intercept(player.position, player.velocity, width);
                break;
            case 1: // Plane across the Z axis.
                index = reboundZ(player);
                break;
            case 2: // Plane across the Y axis.
                index = reboundY(player);
                break;
            case 3: // Plane across the X axis.
                index = reboundX(player);
                break;
            case 4:
                index = sweepX(player);
                break;
            case 6:
                index = sweepZ(player);
                break;
        }
        if (index != -1) MatchScreen.ballKicked = 0;
        return index;
    }
    
    private int reboundZ(Player player) {
    	if (player.velocity.z == 0) return -1;
        int endZ, z = player.position.z;
        // There is no hit when the object starts and ends this step strictly on the same side of
        // the plane; starting exactly on the plane still counts.
        if ((z < this.origin.z && (endZ = z + player.velocity.z) < this.origin.z)
                || (z > this.origin.z && (endZ = z + player.velocity.z) > this.origin.z)) return -1;
        // The crossing is aimed 640 units before the plane on the approach side, and t is that
        // distance as a fraction of one step in 8.8 fixed point. For example, z 1000, plane 2000
        // and vz 1500 give diff 360 and t 61, about 24% of the step applied to x and y.
        int diff = this.origin.z - z + ((this.origin.z > z) ? -640 : 640);
        int t = (diff << 8) / player.velocity.z;
        int endX = player.position.x + ((player.velocity.x * t) >> 8);
        int endY = player.position.y + ((player.velocity.y * t) >> 8);
        endZ = this.origin.z + ((player.velocity.z > 0) ? -896 : 256);
        if (endX >= this.origin.x && endX <= this.origin.x + width && endY >= this.origin.y && endY <= this.origin.y + height) {
            player.position.set(endX, endY, endZ);
            // An object whose team is 10 bounces: its axis component flips and its speed becomes
            // bounceSpeed. Any other object keeps its velocity and is stepped back by one step's
            // movement on that axis.
            if (player.team == 10) {
                player.velocity.z = -player.velocity.z;
                player.velocity.setLength(bounceSpeed);
            } else {
                player.position.z -= player.velocity.z;
            }
            return 0;
        }
        return -1;
    }
    
    private int reboundY(Player player) {
    	if (player.velocity.y == 0) return -1;
    	int endY, y = player.position.y;
        if ((y < this.origin.y && (endY = y + player.velocity.y) < this.origin.y)
                || (y > this.origin.y && (endY = y + player.velocity.y) > this.origin.y)) return -1;
        int diff = this.origin.y - y + ((this.origin.y > y) ? -640 : 640);
        int t = (diff << 8) / player.velocity.y;
        int endX = player.position.x + ((player.velocity.x * t) >> 8);
        endY = this.origin.y + ((player.velocity.y > 0) ? -256 : 256);
        int endZ = player.position.z + ((player.velocity.z * t) >> 8);
        // z is clamped at 0 before the range check, so a projected point below ground still counts
        // at ground level.
        if (endZ < 0) endZ = 0;
        if (endX >= this.origin.x && endX <= this.origin.x + width && endZ >= this.origin.z && endZ <= this.origin.z + range) {
            player.position.set(endX, endY, endZ);
            if (player.team == 10) {
                player.velocity.y = -player.velocity.y;
                player.velocity.setLength(bounceSpeed);
            } else {
                player.position.y -= player.velocity.y;
            }
            return 0;
        }
        return -1;
    }
    
    private int reboundX(Player player) {
        if (player.velocity.x == 0) return -1;
        int x = player.position.x, endX;
        if ((x < this.origin.x && (endX = x + player.velocity.x) < this.origin.x)
                || (x > this.origin.x && (endX = x + player.velocity.x) > this.origin.x)) return -1;
        int diff = this.origin.x - x + (this.origin.x > x ? -640 : 640);
        int t = (diff << 8) / player.velocity.x;
        endX = this.origin.x + ((player.velocity.x > 0) ? -256 : 256);
        int endY = player.position.y + ((player.velocity.y * t) >> 8);
        int endZ = player.position.z + ((player.velocity.z * t) >> 8);
        if (endZ < 0) endZ = 0;
        if (endY >= this.origin.y && endY <= this.origin.y + height && endZ >= this.origin.z && endZ <= this.origin.z + range) {
            player.position.set(endX, endY, endZ);
            if (player.team == 10) {
                player.velocity.x = -player.velocity.x;
                player.velocity.setLength(bounceSpeed);
            } else {
                player.position.x -= player.velocity.x;
            }
            return 0;
        }
        return -1;
    }
    
    private int sweepX(Player player) {
        scratchA.set(player.position);
        scratchA.x = origin.x;
        scratchB.set(player.velocity);
        scratchB.x = 0;
        int t;
        // The test runs in the plane x = origin.x with the x motion removed, and it gives the
        // distance to where the path meets the circle of radius height+640.
        if ((t = intercept(scratchA, scratchB, height)) == -1) return -1;
        scratchB.setLength(t);
        scratchA.x = player.position.x;
        scratchA.add(scratchB);
        if (scratchA.x < origin.x || scratchA.x > (origin.x + width)) return -1;
        scratchA.subtract(origin);
        scratchA.x = 0;
        // The normal runs from the axis to the contact point; subtracting twice the velocity's
        // projection on it gives the reflection form v - 2(v·n̂)n̂.
        t = (player.velocity.dot(scratchA) << 8) / scratchA.length();
        t <<= 1;
        scratchA.setLength(t);
        player.velocity.subtract(scratchA);
        player.velocity.setLength(bounceSpeed);
        return 0;
    }

    private int sweepZ(Player player) {
        scratchA.set(player.position);
        scratchA.z = this.origin.z;
        scratchB.set(player.velocity);
        scratchB.z = 0;
        int t;
        if ((t = intercept(scratchA, scratchB, width)) == -1) return -1;
        scratchB.setLength(t);
        scratchA.z = player.position.z;
        scratchA.add(scratchB);
        if (scratchA.z < this.origin.z || scratchA.z > this.origin.z + this.range) return -1;
        scratchA.subtract(this.origin);
        scratchA.z = 0;
        t = (player.velocity.dot(scratchA) << 8) / scratchA.length();
        t <<= 1;
        scratchA.setLength(t);
        player.velocity.subtract(scratchA);
        if (player.team == 10) player.velocity.setLength(bounceSpeed);
        else player.velocity.setLength(76);
        return 0;
    }
    
    private int intercept(Vector2 start, Vector2 path, int w) {
        int dist = origin.distance(start), k;
        w += 640;
        if (path.length() < dist - w) return -1;
        scratchD.set(path);
        scratchD.setLength(256);
        scratchC.set(origin);
        scratchC.subtract(start);
        int b = scratchD.dot(scratchC);
        // b is the projection of C on the path direction, and b <= 0 means the centre lies behind.
        // The squares are shifted >>8 to stay in int range; the squared perpendicular distance
        // k²-b² is compared with w², and sqrt(x>>8)<<4 recovers sqrt(x).
        if (b <= 0 || (((k = scratchC.length()) * k) >> 8) - ((b * b) >> 8) >= ((w * w) >> 8)) return -1;
        w = ((w * w) >> 8) - ((((k * k) >> 8) - ((b * b) >> 8)));
        if (w < 0) return -1;
        // The entry distance is b minus the half chord. For example, with k 1000, b 800 and width
        // 0 (w 640): 3906-2500 = 1406 < 1600, so the squared half chord is 194 and its root is
        // about 13.9. If sqrt rounds down, the entry is 800-208 = 592.
        w = b - (Vector2.sqrt(w) << 4);
        if (path.length() < w) return -1;
        return w;
    }
}
