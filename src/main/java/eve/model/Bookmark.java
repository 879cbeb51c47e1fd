package eve.model;

/** 
*  
* @hibernate.subclass discriminator-value = "BOOKMARK" 
*/
public class Bookmark extends SolarObject
{
    /**
     * Type code 6 is what the superclass receives for every bookmark.
     */
    public Bookmark()
    {
        // object type code for bookmarks
        super(6);
    }
}
