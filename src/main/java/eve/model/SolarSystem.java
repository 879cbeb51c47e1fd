/*
 * Keeps a named solar system's stars, planets, stations and stargates in ordered lists, along with
 * a bounding box over the bodies added. addStar, addPlanet and addStargate widen the box through
 * checkLimits before appending, while addStation appends without touching it. Each remove method
 * only drops the object from its list and leaves the bounds as they were. The bounds start
 * inverted, so the first widening call sets them outright.
 */
package eve.model;

import java.util.LinkedList;

/** 
  * 
  * @hibernate.class  
  *            table="solarsystem"
  */
public class SolarSystem
{
    private String name;
    private LinkedList stars;
    private LinkedList planets;
    private LinkedList stations;
    private LinkedList stargates;
    /**
     * These are the bounds of the box; while nothing has been added, each minimum is greater than
     * its maximum.
     */
    private double xMin, yMin, zMin;
    private double xMax, yMax, zMax;
    
    public SolarSystem()
    {
    	stars = new LinkedList();
        planets = new LinkedList();
        stations = new LinkedList();
        stargates = new LinkedList();
        xMin = Double.MAX_VALUE;
        yMin = Double.MAX_VALUE;
        zMin = Double.MAX_VALUE;
        // The negated MAX_VALUE is the most negative double. Double.MIN_VALUE is the smallest
        // positive double, so using it here would give a wrong maximum for a system lying wholly
        // at negative coordinates.
        xMax = -Double.MAX_VALUE;
        yMax = -Double.MAX_VALUE;
        zMax = -Double.MAX_VALUE;
    }
    /** 
     * 		 	   @hibernate.id type="string" column="name"
     */
    public String getName()
    {
        return name;
    }
    public void setName(String name)
    {
        this.name = name;
    }
    /** 
     * 	@hibernate.list lazy = "false" cascade = "all"
     * 		@hibernate.collection-key column="solarsystemname"
     * 			@hibernate.collection-index column="position"
     * 				@hibernate.collection-one-to-many class = "eve.model.Star"
     */
    public LinkedList getStars()
    {
        // Returns the stored list itself, so objects added through it skip checkLimits and do not
        // widen the bounds.
        return stars;
    }
    public void addStar(Star star)
    {
        checkLimits(star);
        stars.add(star);
    }
    public void removeStar(Star star)
    {
        stars.remove(star);
    }
    /** 
     * 	@hibernate.list lazy = "false" cascade = "all"
     * 		@hibernate.collection-key column="solarsystemname"
     * 			@hibernate.collection-index column="position"
     * 				@hibernate.collection-one-to-many class = "eve.model.Planet"
     */
    public LinkedList getPlanets()
    {
        return planets;
    }
    public void addPlanet(Planet planet)
    {
        checkLimits(planet);
        planets.add(planet);
    }
    public void removePlanet(Planet planet)
    {
        planets.remove(planet);
    }
    /** 
     * 	@hibernate.list lazy = "false" cascade = "all"
     * 		@hibernate.collection-key column="solarsystemname"
     * 			@hibernate.collection-index column="position"
     * 				@hibernate.collection-one-to-many class = "eve.model.Stargate"
     */
    public LinkedList getStargates()
    {
        return stargates;
    }
    public void addStargate(Stargate stargate)
    {
		checkLimits(stargate);
        stargates.add(stargate);
    }
    public void removeStargate(Stargate stargate)
    {
        stargates.remove(stargate);
    }
    /** 
     * 	@hibernate.list lazy = "false" cascade = "all"
     * 		@hibernate.collection-key column="solarsystemname"
     * 			@hibernate.collection-index column="position"
     * 				@hibernate.collection-one-to-many class = "eve.model.Station"
     */
    public LinkedList getStations()
    {
        return stations;
    }
    public void addStation(Station station)
    {
        stations.add(station);
    }
    public void removeStation(Station station)
    {
        stations.remove(station);
    }
    
    /**
     * Widens each axis to cover the object's centre plus or minus its radius, treating the object
     * as a cube of side twice the radius. For example, on a fresh system an object at x 10 with
     * radius 2 sets xMin to 8 and xMax to 12. A later object at x -5 with radius 1 moves xMin to
     * -6 and leaves xMax at 12.
     */
    void checkLimits(SolarObject newSolarObject)
    {
        xMin = Math.min(xMin, newSolarObject.getX() 
            - newSolarObject.getRadius());
        yMin = Math.min(yMin, newSolarObject.getY() 
            - newSolarObject.getRadius());
        zMin = Math.min(zMin, newSolarObject.getZ() 
        - newSolarObject.getRadius());
    
        xMax = Math.max(xMax, newSolarObject.getX() 
            + newSolarObject.getRadius());
        yMax = Math.max(yMax, newSolarObject.getY() 
            + newSolarObject.getRadius());
        zMax = Math.max(zMax, newSolarObject.getZ() 
            + newSolarObject.getRadius());
    }
	
    public double getXMax()
    {
        return xMax;
    }

    public double getXMin()
    {
        return xMin;
    }

    /**
     * The bound setters overwrite a value directly and are not checked against the opposite bound.
     */
    public void setXMax(double max)
    {
        xMax = max;
    }

    public void setXMin(double min)
    {
        xMin = min;
    }

    public double getYMax()
    {
        return yMax;
    }

    public double getYMin()
    {
        return yMin;
    }

    public void setYMax(double max)
    {
        yMax = max;
    }

    public void setYMin(double min)
    {
        yMin = min;
    }

    public double getZMax()
    {
        return zMax;
    }

    public double getZMin()
    {
        return zMin;
    }

    public void setZMax(double max)
    {
        zMax = max;
    }

    public void setZMin(double min)
    {
        zMin = min;
    }

}
