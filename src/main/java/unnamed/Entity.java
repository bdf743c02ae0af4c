/*
 * Holds one world object's position, heading, model and animation in 16.16 fixed point and turns
 * them into an M3G transform for drawing. Changes made through setPosition, setAngle or reinit
 * mark a cached Transform stale, and getTransform rebuilds it only on the next request, so render
 * reuses it while nothing moves. Collision queries go through an optional TypeNode and answer
 * false when none is set. onEvent and onAction are empty here and can be overridden.
 */
package unnamed;

import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;

public class Entity
{
    public int modelId;
    public int x;
    public int y;
    public int z;
    public int angle;
    public TypeNode collision;
    public int sequence;

    public int triggerCell;
    public int patrolPath;

    /**
     * True when x, y, z or angle changed since the transform was last built. Writing those public
     * fields directly does not set it; only the constructor, reinit, setPosition and setAngle do.
     */
    private boolean transformDirty;
    private Transform transform;
    public boolean removed;
    public boolean active;
    public int[] data;
    public Animation animation;

    public Entity(int modelId, int x, int y, int z, int angle, int triggerCell, int patrolPath)
    {
        this.modelId = modelId;
        this.x = x;
        this.y = y;
        this.z = z;
        this.angle = angle;
        this.collision = null;
        this.sequence = -1;
        this.triggerCell = triggerCell;
        this.patrolPath = patrolPath;
        this.transformDirty = true;
        this.transform = new Transform();
        this.removed = false;
        this.active = true;
    }

    /**
     * Reuses an entity for a new placement: clears data and the removed flag and marks the
     * transform stale, but leaves modelId, collision, sequence, animation and active as they were.
     */
    public static final void reinit(Entity entity, int x, int y, int z, int angle, int triggerCell, int patrolPath)
    {
        entity.x = x;
        entity.y = y;
        entity.z = z;
        entity.angle = angle;
        entity.triggerCell = triggerCell;
        entity.patrolPath = patrolPath;
        entity.transformDirty = true;
        entity.data = null;

        entity.restore();
    }

    public static final Transform getTransform(Entity entity)
    {
        if(entity.transformDirty)
        {
            // 16.16 fixed point to float
            float x = entity.x * 1.5258789e-05F;
            float y = entity.y * 1.5258789e-05F;
            float z = entity.z * 1.5258789e-05F;
            float angleDegrees = entity.angle * 1.5258789e-05F;
            Transform tr = entity.transform;
            // Rebuilt from identity, translated and then rotated about the Y axis, so the model
            // turns about its own origin at the entity's position.
            tr.setIdentity();
            tr.postTranslate(x, y, z);
            tr.postRotate(angleDegrees, 0, 1, 0);
            entity.transformDirty = false;
        }

        return entity.transform;
    }

    /**
     * Both type checks return false when no collision node is attached.
     */
    public final boolean isCollisionType(int type)
    {
        if(this.collision != null)
        {
            return this.collision.matches(type);
        }
        else
        {
            return false;
        }
    }

    public final boolean hasTypeFlag(int flag)
    {
        if(this.collision != null)
        {
            return this.collision.hasFlag(flag);
        }
        else
        {
            return false;
        }
    }

    public void onEvent(int p)
    {
    }

    public void remove()
    {
        this.removed = true;
    }

    public boolean isRemoved()
    {
        return this.removed;
    }

    public void restore()
    {
        this.removed = false;
    }

    public final void setPosition(int x, int y, int z)
    {
        this.x = x;
        this.y = y;
        this.z = z;
        this.transformDirty = true;
    }

    public final void setAngle(int angle)
    {
        this.angle = angle;

        // 23592960 is 360 degrees in 16.16 fixed point
        if(this.angle > 23592960)
        {
            // Only one wrap, and only above 360: 400 degrees (26214400) becomes 40 degrees
            // (2621440), while angles at or below 360, negatives included, are kept as given.
            this.angle -= 23592960;
        }

        this.transformDirty = true;
    }

    public void onAction(int dt)
    {
    }

    public void render(Graphics3D g3d, Material renderer)
    {
        // The model is looked up by modelId on each draw, and a missing node skips the entity. The
        // node is posed at the animation's time before it is drawn.
        Node node = renderer.getNode(modelId);

        if(node != null)
        {
            if(this.animation != null)
            {
                node.animate(this.animation.time);
            }

            g3d.render(node, getTransform(this));
        }
    }

    public final void setAnimation(int modelId, int animIndex, int frame, boolean isLooping)
    {
        this.modelId = modelId;

        // A negative animIndex or frame clears the animation, so render stops calling animate;
        // modelId is updated either way.
        if(animIndex < 0  ||  frame < 0)
        {
            this.animation = null;
        }
        else
        {
            this.animation = Game.getInstance().animations.get(animIndex);
            this.animation.play(frame, true, isLooping);
        }
    }

    public final void advanceAnimation(int dt)
    {
        if(this.animation != null)
        {
            this.animation.advance(dt);
        }
    }

    /**
     * Returns the heading toward a target on the X/Z plane in 16.16 degrees, as 90 degrees minus
     * the atan2 angle, wrapped once into 0 to 360; an atan2 angle of 180 degrees gives -90, which
     * wraps to 270 degrees.
     */
    public final int angleTo(int targetX, int targetZ)
    {
        int dx = targetX - this.x;
        int dz = targetZ - this.z;
        int radians = FixedMath.atan2(dz, dx);
        int angle = FixedMath.toDegrees(radians);
        // 5898240 is 90 degrees in 16.16 fixed point
        int result = 5898240 - angle;

        if(result < 0)
        {
            result += 23592960;
        }

        if(result > 23592960)
        {
            result -= 23592960;
        }

        return result;
    }

    public final boolean isNear(Entity other, int dist)
    {
        return isWithin(other.x, other.z, dist);
    }

    /**
     * The per-axis box check rejects far points cheaply before the squared distance is computed.
     * The final test is strict, so a point exactly at dist is not within.
     */
    public final boolean isWithin(int x, int z, int dist)
    {
        int dx = this.x - x;

        if(Math.abs(dx) > dist)
        {
            return false;
        }

        int dz = this.z - z;

        if(Math.abs(dz) > dist)
        {
            return false;
        }

        // Shifting right by 8 drops low fraction bits from both offsets and the radius before
        // squaring, keeping the products smaller at the cost of precision.
        dx >>= 8;
        dz >>= 8;
        dist >>= 8;

        if(FixedMath.lengthSquared(dx, dz) < FixedMath.mul(dist, dist))
        {
            return true;
        }

        return false;
    }
}
