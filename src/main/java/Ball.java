/** Ball trajectory: fixed-point velocity, predicted bounces, and physics step. */
public final class Ball extends MovingObject {

	// count bounces
	public int bounceCount;

	// stores first and second predicted bounce x coordinates
	public int[] predictedX = new int[2];

	// stores first and second predicted bounce y coordinates
	public int[] predictedY = new int[2];

	/**
	 * When set, the next ground contact gives the ball a random sideways speed, left or right, and
	 * clears the flag.
	 */
	public boolean pendingServe;

	// current velocity
	private int velX, velY, velZ;

	public boolean idle;

	public boolean judged;

	// this is true when ball hits net
	public boolean netHit;

	/**
	 * Speed factor in tenths: 10 is normal, and 5 halves both the movement and the gravity applied
	 * in each step.
	 */
	public int timeScale = 10;

	/**
	 * Positions and velocities keep 8 fractional bits; the getters shift them right to whole
	 * units, rounding toward negative infinity.
	 */
	public final int getVelZ() {
		return velZ >> 8;
	}

	public final void readVelocity(Point out) {
		out.x = velX >> 8;
		out.y = velY >> 8;
	}

	public final int getPosX() {
		return posX >> 8;
	}

	public final int getPosY() {
		return posY >> 8;
	}

	public final int getPosZ() {
		return posZ >> 8;
	}

	/**
	 * Takes whole units and stores fixed point, so positions copied from other objects are scaled
	 * here.
	 */
	public final void setPosition(int x, int y, int z) {
		this.posX = x << 8;
		this.posY = y << 8;
		this.posZ = z << 8;
	}

	/**
	 * Velocities are given in whole units; each launch resets the time scale and the bounce count.
	 */
	public final void launch(int vx, int vy, int vz) {
		vx <<= 8;
		vy <<= 8;
		vz <<= 8;
		velX = vx;
		velY = vy;
		velZ = vz;
		timeScale = 10;
		bounceCount = 0;
		// Do a dummy integration to predict next two bounces
		int fx = this.posX;
		int fy = this.posY;
		int fz = this.posZ;
		int i = 0;
		// Dry run with the unscaled step of step(); gravity keeps lowering vz, so fz eventually
		// goes below zero and two ground contacts are always recorded.
		while (i < 2) {
			fx += (velX >> 5);
			fy += (velY >> 5);
			fz += (vz >> 5);
			vz -= 7840;
			if (fz < 0) {
				fz = -fz;
				vz = -(vz) / 2;
				predictedX[i] = fx >> 8;
				predictedY[i] = fy >> 8;
				i++;
			}
		}
	}

	/**
	 * Moves the ball at most once per 32 ms of game time.
	 */
	public final void step() {
		if (clock.isDue() == false) {
			return;
		}
		clock.startInterval(32);
		final int oldX = this.posX;
		final int oldY = this.posY;
		this.posX += (velX >> 5) * timeScale / 10;
		this.posY += (velY >> 5) * timeScale / 10;
		posZ += (velZ >> 5) * timeScale / 10;
		// hit the net?
		if (((oldY <= 307200 && this.posY > 307200) ||
				(oldY > 307200 && this.posY <= 307200)) &&
				posZ < 25600) {
			// Crossing the net line in either direction below the height limit restores the
			// previous x and y and stops horizontal motion; z keeps falling.
			SoundPlayer.playSound(3);
			netHit = true;
			this.posX = oldX;
			this.posY = oldY;
			velX = 0;
			velY = 0;
		}
		// off top of screen?
		if (this.posY <= -58880) {
			// Past the far edge the ball is put back, keeps half its x speed and reverses y at an
			// eighth of its speed; this also counts as a bounce.
			bounceCount++;
			this.posY = oldY;
			this.posX = oldX;
			velX >>= 1;
			velY = -velY >> 3;
			if (!judged && !idle) {
				SoundPlayer.playSound(5);
			}
		}
		velZ -= 7840 * timeScale / 10;
		if (posZ < 0) {
			if (!judged && !idle) {
				SoundPlayer.playSound(6 + RandGen
						.getInt(2));
			}
			if (pendingServe) {
				// The ball was just served: Decide
				// whether it's going left or right
				if (RandGen.getInt(2) == 0)
					velX = 230400 * timeScale / 10;
				else
					velX = -1 * (230400 * timeScale) / 10;
				pendingServe = false;
			}
			// The first three bounces reflect at half vertical speed; after that the ball rests on
			// the ground.
			if (bounceCount < 3) {
				posZ = -posZ;
				velZ = -(velZ) / 2;
				bounceCount++;
			} else {
				posZ = 0;
				velZ = 0;
			}
		}
	}

}
