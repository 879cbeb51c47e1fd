package eve.model;

/**
 * Common base of everything placed in a solar system: a name, a position and a radius, plus the
 * object type code that each subclass hands up.
 * 
 * @hibernate.class table="solarobject"
 */
public abstract class SolarObject
{
    private int type;
    private String name;
    private double x, y, z;
    private double radius;

    /**
     * Each subclass passes its own type code here, and there is no setter, so an object keeps that
     * code for its whole life.
     */
    protected SolarObject(int type)
    {
        this.type = type;
    }
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    public double getX()
    {
        return x;
    }
    public void setX(double x)
    {
        this.x = x;
    }
    public double getY()
    {
        return y;
    }
    public void setY(double y)
    {
        this.y = y;
    }
    public double getZ()
    {
        return z;
    }
    public void setZ(double z)
    {
        this.z = z;
    }
    public double getRadius()
    {
        return radius;
    }
    public void setRadius(double radius)
    {
        this.radius = radius;
    }
    /**
     * The tree in EVEPlotter shows each object by this text.
     */
    public String toString()
    {
        // This is null until setName has been called.
        return name;
    }
}
