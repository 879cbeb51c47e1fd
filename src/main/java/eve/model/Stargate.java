package eve.model;

/** 
 * @hibernate.subclass discriminator-value = "STARGATE"
 */
public class Stargate extends SolarObject
{
    /**
     * Type code 5 is what the superclass receives for every stargate.
     */
    public Stargate()
    {
        // object type code for stargates
        super(5);
    }
}
