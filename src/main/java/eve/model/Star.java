package eve.model;

/**  
  * @hibernate.subclass 
  *         discriminator-value = "STAR"
  */
public class Star extends SolarObject
{
    /**
     * Type code 0 is what the superclass receives for every star.
     */
    public Star()
    {
        // object type code for stars
        super(0);
    }
}
