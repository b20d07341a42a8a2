/*
 * Runs a JBox2D world of small falling boxes, each a FollowItem, whose gravity has a random
 * horizontal "wind" part that is re-rolled on a timer. The caller calls startFlowing once for a
 * first batch and then advanceFlowing each frame. advanceFlowing steps the world, removes items
 * that left the screen area (each may be replaced), adds a new batch every GENERATE_INTERVAL ms
 * while under TOTAL_MAX, and re-rolls the wind. Each FollowItem reads the outer screen size,
 * random source and notify callback, so setScreen and setFollowItemNotify change how later items
 * are placed and tagged.
 */
package com.widget.wp2d.combine;

import java.util.ArrayList;
import java.util.Random;

import org.jbox2d.collision.shapes.PolygonShape;
import org.jbox2d.common.Vec2;
import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.BodyType;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

public class Follow {
    private World mWorld;
    /**
     * Each advanceFlowing call advances simulated time by this fixed 1/60 s, not by real elapsed
     * time, so on-screen fall speed depends on how often the caller ticks.
     */
    private final float STEP = 1 / 60f;
    private final int VELOCITYITERATIONS = 6;
    private final int POSITIONITERATIONS = 2;
    /**
     * Wall-clock milliseconds; zero means no baseline yet, and advanceFlowing then only records
     * the time instead of acting.
     */
    private long lastGenerateTime;
    private long lastWindChangeTime;
    private float mScreenWidth;
    private float mScreenHeight;

    private Random mRandom = new Random();
    /**
     * Divides configured pixel sizes to get body sizes in meters, so a 50 px item becomes 0.5 m
     * across.
     */
    public final static float PIXELS_MAP_METER = 100.0f;
    private FollowItemNotify mNotify;

    public static Config.BOOLEAN_CONFIG_ITEM FREE_FALL_ANIMATION = new Config.BOOLEAN_CONFIG_ITEM(false, "free_fall_animation.enable", "false");
    public static Config.BOOLEAN_CONFIG_ITEM FREE_FALL_ANIMATION_INIT_SPEED_NORMAL = new Config.BOOLEAN_CONFIG_ITEM(false, "free_fall_animation.init_speed_normal", "false");
    public static Config.BOOLEAN_CONFIG_ITEM FREE_FALL_ANIMATION_TRANSPORT_WHEN_GENERATED_IN_SCREEN = new Config.BOOLEAN_CONFIG_ITEM(false, "free_fall_animation.transport_when_generate_in_screen", "false");
    public static Config.BOOLEAN_CONFIG_ITEM FREE_FALL_ANIMATION_USER_TOUCH_GENERATE_ITEM = new Config.BOOLEAN_CONFIG_ITEM(false, "free_fall_animation.user_touch_generate_item", "false");
    public static Config.INTEGER_CONFIG_ITEM FREE_FALL_ANIMATION_USER_TOUCH_GENERATE_MAX_COUNT = new Config.INTEGER_CONFIG_ITEM(20, "free_fall_animation.user_touch_generate_max_count", "20");

    public static final String _fall_item_define = "followingitem.png, 50, followingitem_spot.png, 1000; followingitem.png, 50, followingitem_spot.png, 2000 ";
    public static Config.STRING_CONFIG_ITEM FREE_FALL_ANIMATION_ITEM_STRING_DEFINE = new Config.STRING_CONFIG_ITEM(_fall_item_define, "free_fall_animation.free_fall_animation_item_string_define", _fall_item_define);

    public static Config.BOOLEAN_CONFIG_ITEM FREE_FALL_ANIMATION_ITEM_CLICKABLE = new Config.BOOLEAN_CONFIG_ITEM(false, "free_fall_animation.item_clickable", "false");
    public static Config.BOOLEAN_CONFIG_ITEM FREE_FALL_ANIMATION_ITEM_POS_FIXED_AFTER_CLICKED = new Config.BOOLEAN_CONFIG_ITEM(false, "free_fall_animation.item_pos_fixed_after_clicked", "false");

    public static Config.INTEGER_CONFIG_ITEM ALPHA_CHANGE_ANI = new Config.INTEGER_CONFIG_ITEM(1, "free_fall_animation.alpha_change_ani", "1");

    public static Config.INTEGER_CONFIG_ITEM SNOW_WIDTH = new Config.INTEGER_CONFIG_ITEM(50,"free_fall_animation.item_width", "50");
    public static Config.INTEGER_CONFIG_ITEM SNOW_HEIGHT = new Config.INTEGER_CONFIG_ITEM(50,"free_fall_animation.item_height", "50");
    public static Config.FLOAT_CONFIG_ITEM SNOW_ALPHA_CHANGE_STEP= new Config.FLOAT_CONFIG_ITEM(0.1f, "free_fall_animation.item_alpha_change_step", "0.1");
    public static Config.FLOAT_CONFIG_ITEM SNOW_SCALE_FACTOR_MIN = new Config.FLOAT_CONFIG_ITEM(0.5f, "free_fall_animation.item_scale_factor_min", "0.5");
    public static Config.FLOAT_CONFIG_ITEM SNOW_SCALE_FACTOR_MAX = new Config.FLOAT_CONFIG_ITEM(1.5f, "free_fall_animation.item_scale_factor_max", "1.5");
    /**
     * simulateWindAcc interpolates between these two bounds; with the defaults both are positive,
     * so the horizontal push is toward +x, at strengths from 0.9 to 10.9.
     */
    public static Config.FLOAT_CONFIG_ITEM LEFT_TOWARD_WIND_ACC_MAX = new Config.FLOAT_CONFIG_ITEM(0.9f, "free_fall_animation.item_left_wind_acc_max", "0.9");
    public static Config.FLOAT_CONFIG_ITEM RIGHT_TOWARD_WIND_ACC_MAX = new Config.FLOAT_CONFIG_ITEM(10.9f, "free_fall_animation.item_right_wind_acc_max", "10.9");
    public static Config.FLOAT_CONFIG_ITEM GRAVITY = new Config.FLOAT_CONFIG_ITEM(-5f, "free_fall_animation.grivaty", "-5");
    public static Config.FLOAT_CONFIG_ITEM SNOW_ANGULAR_VELOCITY_MAX = new Config.FLOAT_CONFIG_ITEM(360, "free_fall_animation.snow_angular_velocity_max", "360");
    public static Config.INTEGER_CONFIG_ITEM SNOW_RANDOM_VELOCITY_X_MAX = new Config.INTEGER_CONFIG_ITEM(1, "free_fall_animation.init_speed.snow_random_velocity_x_max", "1");
    public static Config.INTEGER_CONFIG_ITEM SNOW_RANDOM_VELOCITY_Y_MAX = new Config.INTEGER_CONFIG_ITEM(7, "free_fall_animation.init_speed.snow_random_velocity_y_max", "7");
    public static Config.LONG_CONFIG_ITEM GENERATE_INTERVAL = new Config.LONG_CONFIG_ITEM(1500, "free_fall_animation.generate_interval", "1500");
    public static Config.INTEGER_CONFIG_ITEM GENERATE_PEER_COUNTE = new Config.INTEGER_CONFIG_ITEM(2, "free_fall_animation.generate_peer_counte", "2");
    public static Config.LONG_CONFIG_ITEM WIND_CHANGE_INTERVAL = new Config.LONG_CONFIG_ITEM(9000, "free_fall_animation.wind_change_interval", "9000");
    /**
     * Compared against getBodyCount, which counts every body in the world, including any not
     * created by this class.
     */
    public static Config.INTEGER_CONFIG_ITEM TOTAL_MAX = new Config.INTEGER_CONFIG_ITEM(15, "free_fall_animation.total_max", "15");
    public static Config.FLOAT_CONFIG_ITEM GENERATE_LEFT_PERCENT = new Config.FLOAT_CONFIG_ITEM(0.2f, "free_fall_animation.generate_left_percent", "0.2");
    public static Config.FLOAT_CONFIG_ITEM GENERATE_RIGHT_PERCENT = new Config.FLOAT_CONFIG_ITEM(0.6f, "free_fall_animation.generate_right_percent", "0.6");
    public static Config.FLOAT_CONFIG_ITEM GENERATE_TOP_PERCENT = new Config.FLOAT_CONFIG_ITEM(0.8f, "free_fall_animation.generate_top_percent", "0.8");
    public static Config.FLOAT_CONFIG_ITEM GENERATE_BOTTOM_PERCENT = new Config.FLOAT_CONFIG_ITEM(0.5f, "free_fall_animation.generate_bottom_percent", "0.5"); 

    /**
     * A supplied world is reused and its gravity is overwritten; with null a new world is created.
     */
    public Follow(World world, float screen_width, float screen_height) {

        mScreenWidth = screen_width;
        mScreenHeight = screen_height;

        Vec2 gravity = new Vec2(simulateWindAcc(mRandom.nextFloat()), 
                                        GRAVITY.value);
        if (world == null) {
            mWorld = new World(gravity);
        } else {
            mWorld = world;
            mWorld.setGravity(gravity);
        }
    }

    public World getWorld() {
        return mWorld;
    }
    

    /**
     * Linear interpolation between the two bounds: with defaults, percent 0 gives 0.9, 1 gives
     * 10.9 and 0.5 gives 5.9.
     */
    private float simulateWindAcc(float percent) {
        return ((RIGHT_TOWARD_WIND_ACC_MAX.value - LEFT_TOWARD_WIND_ACC_MAX.value) * percent + LEFT_TOWARD_WIND_ACC_MAX.value);
    }

    /**
     * Must be set before items are created; items made earlier keep a null user object.
     */
    public void setFollowItemNotify(FollowItemNotify notify) {
        mNotify = notify;
    }

	public interface FollowItemNotify {
        Object onItemCreated(FollowItem item);
    }

    /**
     * Builds one dynamic box body in the outer world, at construction time, and stores itself as
     * that body's user data so recycleBoxs can find it.
     */
    public class FollowItem {
        private Body mBody;
        private float mWidth;// meter
        private float mHeight;//meter
        private Object mUserObject;


        public FollowItem() {
            this(false, -1, -1);
        }
       
        public FollowItem(boolean useGivePos, float x, float y) {
		    // scaleF falls in [min, max); with defaults scaleF 1.0 gives a half-width of 50 * 1.0
		    // * 0.5 / 100 = 0.25 m.
		    float scaleF = mRandom.nextFloat() * (SNOW_SCALE_FACTOR_MAX.value - SNOW_SCALE_FACTOR_MIN.value) + SNOW_SCALE_FACTOR_MIN.value;
            mWidth = (float)(SNOW_WIDTH.value * scaleF * 0.5 / PIXELS_MAP_METER);
            mHeight = (float)(SNOW_HEIGHT.value * scaleF * 0.5 / PIXELS_MAP_METER);
            PolygonShape ps = new PolygonShape();
            // setAsBox takes half extents, which is why the sizes above are halved and getWidth
            // and getHeight double them.
            ps.setAsBox(mWidth, mHeight);
            
            BodyDef def = new BodyDef();
            def.type = BodyType.DYNAMIC;
            // x and y are used as body coordinates unchanged; otherwise the spawn band from
            // getRandomX and getRandomY is used.
            if (useGivePos) {
                def.position.set(x, y);
            } else
                def.position.set(getRandomX(), getRandomY());

			// A random start angle is drawn from [0, 360) only when spinning is enabled.
			if (SNOW_ANGULAR_VELOCITY_MAX.value != 0)
                def.angle = mRandom.nextFloat() * 360;
            def.allowSleep = true;
			// Normal mode scales both axes by one shared factor, so every item starts with the
			// same direction; a zero factor becomes 0.1 so it still moves. The other branch draws
			// each axis separately; with defaults x is in [0, 1) and y in (-7, 0].
			if (FREE_FALL_ANIMATION_INIT_SPEED_NORMAL.value) {
				float fac = mRandom.nextFloat();
				if (fac == 0)
					fac = 0.1f;
                def.linearVelocity = new Vec2(fac * SNOW_RANDOM_VELOCITY_X_MAX.value, 
                                                    - fac * SNOW_RANDOM_VELOCITY_Y_MAX.value);
			} else {
                def.linearVelocity = new Vec2(mRandom.nextFloat() * SNOW_RANDOM_VELOCITY_X_MAX.value, 
                                                    - mRandom.nextFloat() * SNOW_RANDOM_VELOCITY_Y_MAX.value);
			}
            // nextInt(3) - 1 gives -1, 0 or 1, so about one item in three gets no spin and the
            // rest spin either way at up to the configured maximum.
            def.angularVelocity = (mRandom.nextInt(3) - 1) * mRandom.nextFloat() * SNOW_ANGULAR_VELOCITY_MAX.value;

            Body body = mWorld.createBody(def);
            FixtureDef snowdef = new FixtureDef();
            snowdef.density = 515f;
            snowdef.restitution = 1;
            snowdef.shape = ps;
            // Items are in category 0x0002 but only accept 0x0004; Box2D needs each side's
            // category in the other's mask, so items never touch one another, only fixtures in
            // category 0x0004.
            snowdef.filter.categoryBits = 0x0002;
            snowdef.filter.maskBits = 0x0004;
            body.createFixture(snowdef);
            body.setUserData(this);

            mBody = body;
            // Called after the body exists, so the callback can read position and size; its return
            // value is kept for getUserObject.
            if (mNotify != null)
                mUserObject = mNotify.onItemCreated(this);
        }


		
        /**
         * With defaults x is drawn from [0.2, 0.6) of the screen width, e.g. width 10 gives [2,
         * 6).
         */
        private float getRandomX() {
            float left = mScreenWidth * GENERATE_LEFT_PERCENT.value;
            float right = mScreenWidth * GENERATE_RIGHT_PERCENT.value;
            return mRandom.nextFloat() * (right - left)  + left;
        }

		
        /**
         * With defaults y is drawn from [0.5, 0.8) of the screen height; gravity is negative, so
         * items fall toward y = 0.
         */
        private float getRandomY() {
            float top = mScreenHeight * GENERATE_TOP_PERCENT.value;
            float bottom = mScreenHeight * GENERATE_BOTTOM_PERCENT.value;
            return mRandom.nextFloat() * (top - bottom) + bottom;
        }
        
				
        public void destroy() {
        }

        public void start() {
        }

        public Vec2 getPosVec2() {
            return mBody.getPosition();
        }

        public float getWidth() {
            return (mWidth * 2);
        }

        public float getHeight() {
            return (mHeight * 2);
        }

	    public Object getUserObject() {
			return mUserObject;
	    }

		
        /**
         * An item counts as gone when it falls below y = 0, rises above 1.5 times the screen
         * height, or drifts more than SNOW_WIDTH beyond either side.
         */
        public boolean isOutOfScreen(Vec2 vec) {
            return (vec.y < 0 || vec.y > mScreenHeight * 1.5f ||
                    vec.x < -SNOW_WIDTH.value|| vec.x > mScreenWidth + SNOW_WIDTH.value);
        }
    }

    /**
     * Bodies are only collected during the walk and destroyed afterward, so the body list is not
     * changed while getNext is being followed; only bodies whose user data is a FollowItem are
     * checked.
     */
    public void recycleBoxs() {
        Body i = mWorld.getBodyList();
        final ArrayList<Body> recycle_lists = new ArrayList<Body>();
        while (i != null) {
             Vec2 pos = i.getPosition();
             if (i.getUserData() instanceof FollowItem) {
                 FollowItem item = (FollowItem)i.getUserData();
                 if (item.isOutOfScreen(pos)) {
                     recycle_lists.add(i);
                 }
            }
             i = i.getNext();
        }

        for (Body b : recycle_lists) {
            mWorld.destroyBody(b);
            // Each removed item may be replaced by one new random item while the world holds fewer
            // than TOTAL_MAX bodies, keeping the count steady.
            if (mWorld.getBodyCount() < TOTAL_MAX.value) {
                generateOneRandomSnow();
            }
        }
    }

    private void randomSnow() {
        for (int i = 0; i < GENERATE_PEER_COUNTE.value; i++) {
            generateOneRandomSnow();
        }

    }

    private FollowItem generateOneRandomSnow() {
        FollowItem item = new FollowItem();
        item.start();
        return item;
    }

	/** generate snow when touch screen if need */
	public void generateSnowFromUserEvent(float x, float y) {
		// Touch-made items get their own extra room: with defaults the world may hold up to 15 +
		// 20 = 35 bodies.
		if (mWorld.getBodyCount() < TOTAL_MAX.value + FREE_FALL_ANIMATION_USER_TOUCH_GENERATE_MAX_COUNT.value) {
			FollowItem item = new FollowItem(true, x, y);
			item.start();
		}
	}

    
    /**
     * Adds one batch at once and starts the generation clock, so the first timed batch comes
     * GENERATE_INTERVAL ms later.
     */
    public void startFlowing() {
        randomSnow();
        lastGenerateTime = System.currentTimeMillis();
    }

    public void pauseFlowing() {
    }

    public void advanceFlowing() {
        long now = System.currentTimeMillis();
        mWorld.step(STEP, VELOCITYITERATIONS, POSITIONITERATIONS);
        // Recycling runs right after the step, so items that left the area in this step are gone
        // before the count checks below.
        recycleBoxs();
        if (lastGenerateTime == 0) {

            lastGenerateTime = now;
        } else if ((now - lastGenerateTime) > GENERATE_INTERVAL.value) {
            // The cap is checked only before a batch, so with 14 bodies and a batch of 2 the count
            // reaches 16.
            if (mWorld.getBodyCount() < TOTAL_MAX.value) {
                randomSnow();
            }
            lastGenerateTime = now;
        }
        if (lastWindChangeTime == 0) {
            lastWindChangeTime = now;
        } else if ((now - lastWindChangeTime) > (WIND_CHANGE_INTERVAL.value)) {
            // Only the horizontal part is re-rolled; vertical gravity stays GRAVITY.
            Vec2 gravity = new Vec2(simulateWindAcc(mRandom.nextFloat()), 
                                                 GRAVITY.value);
            mWorld.setGravity(gravity);
            lastWindChangeTime = now;
        }
    }

    /**
     * Changes the spawn band and the out-of-screen bounds at once for every item, including ones
     * already falling.
     */
    public void setScreen(float right, float bottom) {
        mScreenWidth = right;
        mScreenHeight = bottom;
    }

    public static void loadConfig() {

    }

}
