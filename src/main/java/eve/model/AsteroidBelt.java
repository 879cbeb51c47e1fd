package eve.model;

import java.util.HashMap;

/**
 * 
 * 
 * @hibernate.subclass  
 *         discriminator-value = "ASTEROIDBELT"
 */
public class AsteroidBelt extends SolarObject
{
    /**
     * Moons are keyed by name, so a second moon with the same name replaces the first.
     */
    private HashMap moons = new HashMap();

    public AsteroidBelt()
    {
        // object type code for asteroid belts
        super(3);
    }
    /**
     * 	@hibernate.map lazy = "false" cascade = "save-update"
     *           table = "solarobject_astobelt_moon"
     *             @hibernate.collection-element type = "string" column = "name"
     * 		         @hibernate.collection-key column="asteroidbeltname"
     * @hibernate.collection-index column="moonname" type = "string"
     * 		         @hibernate.collection-many-to-many class = "eve.model.Moon"
     */
    public HashMap getMoons()
    {
        return moons;
    }
    public void addMoon(Moon moon)
    {
        // A moon whose name is still null is stored under the null key, and renaming it later
        // leaves it under the old key.
        moons.put(moon.getName(), moon);
    }
    public void removeMoon(Moon moon)
    {
        // Removal matches on name alone, so any moon with that name is removed, not just this
        // instance.
        moons.remove(moon.getName());
    }
}
