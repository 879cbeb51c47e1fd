package eve.model;

/** 
  * 
  * @hibernate.subclass 
  *         discriminator-value = "MOON"
  */
public class Moon extends SolarObject 
{
    /**
     * Type code 2 is what the superclass receives for every moon.
     */
    public Moon()
    {
        // object type code for moons
        super(2);
    }
    
}
