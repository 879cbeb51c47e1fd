package eve.model;

import java.util.HashMap;

/** 
  * 
  * @hibernate.subclass 
  *         discriminator-value = "PLANET"
  */
public class Planet extends SolarObject 
{
    /**
     * Keyed by moon name, so adding two moons with the same name keeps only the last one.
     */
    private HashMap moons;
    public Planet()
    {
        // object type code for planets
        super(1);
        moons = new HashMap();
    }
    /** 
     * 	@hibernate.map lazy = "false" cascade = "all"
     *           table = "solarobject_planet_moon"
     *             @hibernate.collection-element type = "string" column = "name"
     * 		         @hibernate.collection-key column="planetname"
     * @hibernate.collection-index column="moonname" type = "string"
     * 		         @hibernate.collection-one-to-many class = "eve.model.Moon"
     */
    public HashMap getMoons()
    {
        return moons;
    }
    public void addMoon(Moon moon)
    {
        // A moon renamed after being added stays filed under its old name and cannot be removed by
        // this name.
        moons.put(moon.getName(), moon);
    }
    public void removeMoon(Moon moon)
    {
        // Removal is by name, so it also drops a different moon object that shares the name.
        moons.remove(moon.getName());
    }
}
