package eve.model;

/**
 * 
 * @hibernate.subclass table="solarobject_station" discriminator-value =
 *                     "STATION"
 */
public class Station extends SolarObject
{
    /**
     * Type code 4 is what the superclass receives for every station.
     */
    public Station()
    {
        // object type code for stations
        super(4);
    }
}
