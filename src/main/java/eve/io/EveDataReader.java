package eve.io;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamCorruptedException;
import java.util.LinkedList;

/**
 * Reads a typed binary stream record by record and prints it as SQL: a CREATE TABLE and a COPY
 * block fed from stdin.
 */
public class EveDataReader {
    
    public static final int TYPE_00_NULL             = 0x00;
    public static final int TYPE_01_BOOL_FALSE       = 0x01;
    public static final int TYPE_02_BOOL_TRUE        = 0x02;
    public static final int TYPE_03_DATETIME         = 0x03;
    public static final int TYPE_0B_DOUBLE_ZERO      = 0x0b;
    public static final int TYPE_0E_STRING_NULL      = 0x0e;
    
    public static final int TYPE_04_UINT32BIT        = 0x04;
    public static final int TYPE_1B_UINT32BIT        = 0x1b;
    public static final int TYPE_05_UINT16BIT        = 0x05;
    public static final int TYPE_06_UINT8BIT         = 0x06;
    public static final int TYPE_11_UINT8BIT         = 0x11;
    public static final int TYPE_07_UNKNOWN          = 0x07;
    public static final int TYPE_08_INT_ZERO         = 0x08;
    public static final int TYPE_09_INT_ONE          = 0x09;
    public static final int TYPE_0A_DOUBLE           = 0x0a;
    public static final int TYPE_0D_DATABLOCK        = 0x0d;
    public static final int TYPE_0F_CHAR             = 0x0f;
    public static final int TYPE_10_STRING           = 0x10;
    public static final int TYPE_14_PROPERTY         = 0x14;
    public static final int TYPE_15_RECORD           = 0x15;
    public static final int TYPE_16_OBJECT           = 0x16;
    public static final int TYPE_17_UNKNOWN          = 0x17;
    public static final int TYPE_1A_UNKNOWN          = 0x1a;
    public static final int TYPE_55_UNK8BIT          = 0x55;
    public static final int TYPE_78_UNKNOWN          = 0x78;
    public static final int TYPE_7E_EVEOBJECTCONTAINER
                                                     = 0x7e;
    
    
    /**
     * Negative lengths are markers the DataRecord constructor switches on, not byte counts.
     */
    private static final int LENGTH_DYNAMIC          =   -1;
    private static final int LENGTH_SWITCHED         =   -2;
    private static final int LENGTH_BYTE_OPT         =   -3;
    
    /**
     * Indexed by the type byte; filled only by TypeRecord constructors, so the static block below
     * must run before any record is read.
     */
    private static final TypeRecord[] typeRecords = new TypeRecord[256];
    
    public final static class TypeRecord {
        private final int typeCode;
        private final int length;
        private final String description;
        
        private TypeRecord(int typeCode, int length, String description) {
            this.typeCode = typeCode;
            this.length = length;
            this.description = description;
            
            // Registering in the constructor means a new type needs only a new TypeRecord; two
            // records with the same code leave the last one registered.
            typeRecords[typeCode] = this;       // Store self for future reference.
        }
        
        public int getTypeCode() {
            return typeCode;
        }
    
        public int getLength() {
            return length;
        }
    
        public String getDescription() {
            return description;
        }
    }
    
    public final static class DataRecord {
        private final byte[] data;
        private final TypeRecord type;
        private final int typeId;
        
        /**
         * Reads one type byte, then that type's payload. End of stream leaves typeId -1 with null
         * type and data, so callers must check typeId before use.
         */
        private DataRecord(InputStream is) throws IOException {
            byte tmp[] = new byte[8];
            int fieldLength;
            this.typeId = is.read();
            
      		if(typeId == -1) {
               type = null;
               data = null;
               return;
            }
            type = typeRecords[typeId];
            
            if(type==null)
                throw new StreamCorruptedException(
                        "Record Type: 0x" + Integer.toHexString(typeId) + " not known."
                );
            
            switch(type.getLength()) 
            {
            // The payload is the length byte itself, or the 4 bytes after 0xFF; getInt later reads
            // either form as little-endian.
            case LENGTH_BYTE_OPT:
            	fieldLength = 0xFF & is.read();
            	if(fieldLength==0xFF) {
            	    // A byte of 255 is followed by a 4-byte value.
            	    tmp = readBlock(is, 4);
            	    data = new byte[] {tmp[0], tmp[1], tmp[2], tmp[3]};
            	} else {
            	    data = new byte[] {(byte)fieldLength};
            	}
            	break;
            	
            case LENGTH_SWITCHED:
            	// Datablock length: one byte, or 0xFF then a little-endian 32-bit count, e.g. FF
            	// 00 01 00 00 gives 256.
            	fieldLength = 0xFF & is.read();
            	if(fieldLength==0xFF) 
            	{
		    tmp = readBlock(is, 4);
		    // Actually a 32-bit int value
		    fieldLength = (0xFF & tmp[0]) | ((0xFF & tmp[1])<<8) | ((0xFF & tmp[2])<<16) | ((0xFF & tmp[3])<<24); 
            	}
		// Bytes 00 00 00 80 give a negative length, which readBlock rejects.
		data  = readBlock(is, fieldLength);
            	break;
                
            case LENGTH_DYNAMIC:
            	// At most 255 bytes; a stream that ends first is corrupt, as in readBlock.
            	fieldLength = 0xFF & is.read();
            	data  = readBlock(is, fieldLength);
            	break;
                
            case 0:
            	data = null;
            	break;
                
            default: 
            	data = readBlock(is, type.getLength());
            }
        }

       
        /**
         * Loops until the declared length arrives, because one read may return fewer bytes. The
         * initial buffer is capped at 8192 so a large declared length does not allocate up front.
         */
        private static byte[] readBlock(InputStream is, int length) throws IOException {
            if(length < 0)
                throw new StreamCorruptedException(
                        "Invalid data block length: " + length
                );
            ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(length, 8192));
            byte[] buf = new byte[8192];
            int remaining = length;
            while(remaining > 0) {
                int n = is.read(buf, 0, Math.min(remaining, buf.length));
                if(n == -1)
                    throw new StreamCorruptedException("Data block ends before its declared length.");
                out.write(buf, 0, n);
                remaining -= n;
            }
            return out.toByteArray();
        }

        public boolean hasData() {
        	if(data!=null)
        		return true;
        	return false;
        }
        
        
        public byte[] getData() {
            return data;
        }
        
        
        /**
         * Text for one COPY column. Numeric-like types give decimal text, booleans give 0 and 1,
         * NULL and STRING_NULL give \N (the COPY null marker). Other dataless types give their
         * description.
         */
        public String getString() {
        	switch(typeId) {
	    	    case TYPE_03_DATETIME:
		        return String.valueOf(getLong());
		    
			case TYPE_08_INT_ZERO:
			case TYPE_09_INT_ONE:
			case TYPE_04_UINT32BIT:
			case TYPE_1B_UINT32BIT:
			case TYPE_05_UINT16BIT:
			case TYPE_06_UINT8BIT:
			case TYPE_11_UINT8BIT:
			case TYPE_7E_EVEOBJECTCONTAINER:
			case TYPE_16_OBJECT:
			case TYPE_14_PROPERTY:
			case TYPE_78_UNKNOWN:
			case TYPE_55_UNK8BIT:
			case TYPE_15_RECORD:
			    return String.valueOf(getInt());

			case TYPE_0A_DOUBLE:
			case TYPE_0B_DOUBLE_ZERO:
			    return String.valueOf(getDouble());

			case TYPE_01_BOOL_FALSE:
			    return "0";

			case TYPE_02_BOOL_TRUE:
			    return "1";
		    
			case TYPE_00_NULL:
			case TYPE_0E_STRING_NULL:
			    return "\\N";
		    
	    }        	
        	// Types with no data and no case above print their type name in place of a value.
        	if(data==null)
        		return type.getDescription();
        	return encodeSQL(new String(data));
        }
        
        
        /**
         * Little-endian over however many bytes are present (1, 2 or 4). A 4-byte value of
         * 0x80000000 or more comes out negative.
         */
        public int getInt() {
            if(typeId == TYPE_08_INT_ZERO) return 0;
            if(typeId == TYPE_09_INT_ONE) return 1;
            if(data==null) return 0;
            int value = 0;
            for(int i=0;i<data.length;i++) {
                value |= (0xff & data[i]) << (8*i);  
            }
            return value;
        }
        
        
        /**
         * Needs at least 8 data bytes; only byte 7 keeps its sign, as the top byte.
         */
        public long getLong() {
            return
                (((long)data[7] << 56) +
                ((long)(data[6] & 255) << 48) +
                ((long)(data[5] & 255) << 40) +
                ((long)(data[4] & 255) << 32) +
                ((long)(data[3] & 255) << 24) +
                ((data[2] & 255) << 16) +
                ((data[1] & 255) <<  8) + 
                ((data[0] & 255) <<  0));
        }
        
        public double getDouble() {
            // DOUBLE_ZERO has no data, so it reads as 0.0 before any bytes are touched.
            if(data==null) return 0.0d;
	        return Double.longBitsToDouble(getLong());
	    }
	    
    }

    // Null record type definition.
    public static final TypeRecord NULL;
    
    // Boolean values TY = 0x01 and TY = 0x02, no data
    public static final TypeRecord BOOL_FALSE;
    public static final TypeRecord BOOL_TRUE;
    
    // Encoded integer values TY = 0x08 and TY = 0x09
    public static final TypeRecord INT_ZERO;
    public static final TypeRecord INT_ONE;
    
    // Empty z64 double value TY = 0x0b
    public static final TypeRecord DOUBLE_ZERO;
    
    // Empty or null string value TY = 0x0e
    public static final TypeRecord STRING_NULL;
    
    // Unknown TY = 0x07, no data
    public static final TypeRecord UNKNOWN;
    
    // TY = 0x17, no data
    public static final TypeRecord UNKNOWN2;
    
    // Unsigned 8bit integer TY = 0x6: DA = 0x1
    public static final TypeRecord UINT8BIT_1;
    
    // Unsigned 8bit integer TY = 0x11: DA = 0x1
    public static final TypeRecord UINT8BIT_2;
    
    // Single Char TY = 0xF: DA = 0x1
    public static final TypeRecord CHAR;
    
    // Unknown TY = 0x55, no data
    public static final TypeRecord UNK8BIT;
    
    // Unsigned 16bit integer TY = 0x5: DA = 0x2
    public static final TypeRecord UINT16BIT;
    
    // Unsigned 32bit integer TY = 0x4: DA = 0x4
    public static final TypeRecord UINT32BIT_1;
    
    // DateTime TY = 0x3: DA = 0x8
    public static final TypeRecord DATETIME;
    
    // Little-endian 64-bit double value TY = 0xa: DA = 0x8
    public static final TypeRecord DOUBLE;
    
    // Datablock TY = 0xd: DA = N where N is the byte indicator, or a 32-bit length after 0xff
    public static final TypeRecord DATABLOCK;
    
    // Dynamic length String TY = 0x10: DA = N where N is the byte indicator
    public static final TypeRecord STRING;
    
    // TY = 0x1a: DA = N where N is the byte indicator
    public static final TypeRecord UNKNOWN3;
    
    // Unsigned 32bit integer TY = 0x1b: DA = 1 byte, or 4 bytes after 0xff
    public static final TypeRecord UINT32BIT_2;
    
    // Property object TY = 0x14: DA = 1 byte, or 4 bytes after 0xff
    public static final TypeRecord PROPERTY;
    
    // Database record object TY = 0x15: DA = 1 byte, or 4 bytes after 0xff
    public static final TypeRecord RECORD;
    
    // EVE object TY = 0x16: DA = 1 byte, or 4 bytes after 0xff
    public static final TypeRecord OBJECT;
    
    // TY = 0x78: DA = 1 byte, or 4 bytes after 0xff
    public static final TypeRecord UNKNOWN4;
    
    // TY = 0x7e: DA = 4
    public static final TypeRecord EVEOBJECTCONTAINER;
    
    
    static {
        NULL = new TypeRecord(TYPE_00_NULL, 0, "NULL");
        BOOL_FALSE = new TypeRecord(TYPE_01_BOOL_FALSE, 0, "BOOL_FALSE");
        BOOL_TRUE = new TypeRecord(TYPE_02_BOOL_TRUE, 0, "BOOL_TRUE");
        INT_ZERO = new TypeRecord(TYPE_08_INT_ZERO, 0, "INT_ZERO");
        INT_ONE = new TypeRecord(TYPE_09_INT_ONE, 0, "INT_ONE");
        DOUBLE_ZERO = new TypeRecord(TYPE_0B_DOUBLE_ZERO, 0, "DOUBLE_ZERO");
        STRING_NULL = new TypeRecord(TYPE_0E_STRING_NULL, 0, "STRING_NULL");
        UNKNOWN = new TypeRecord(TYPE_07_UNKNOWN, 0, "UNKNOWN");
        UNKNOWN2 = new TypeRecord(TYPE_17_UNKNOWN, 0, "UNKNOWN2");
        UINT8BIT_1 = new TypeRecord(TYPE_06_UINT8BIT, 1, "UINT8BIT_1");
        UINT8BIT_2 = new TypeRecord(TYPE_11_UINT8BIT, 1, "UINT8BIT_2");
        CHAR = new TypeRecord(TYPE_0F_CHAR, 1, "CHAR");
        UNK8BIT = new TypeRecord(TYPE_55_UNK8BIT, 0, "UNK8BIT");
        UINT16BIT = new TypeRecord(TYPE_05_UINT16BIT, 2, "UINT16BIT");
        UINT32BIT_1 = new TypeRecord(TYPE_04_UINT32BIT, 4, "UINT32BIT_1");
        DATETIME = new TypeRecord(TYPE_03_DATETIME, 8, "DATETIME");
        DOUBLE = new TypeRecord(TYPE_0A_DOUBLE, 8, "DOUBLE");
        DATABLOCK = new TypeRecord(TYPE_0D_DATABLOCK, LENGTH_SWITCHED, "DATABLOCK");
        STRING = new TypeRecord(TYPE_10_STRING, LENGTH_DYNAMIC, "STRING");
        UNKNOWN3 = new TypeRecord(TYPE_1A_UNKNOWN, LENGTH_DYNAMIC, "UNKNOWN3");
        UINT32BIT_2 = new TypeRecord(TYPE_1B_UINT32BIT, LENGTH_BYTE_OPT, "UINT32BIT_2");
        PROPERTY = new TypeRecord(TYPE_14_PROPERTY, LENGTH_BYTE_OPT, "PROPERTY");
        RECORD = new TypeRecord(TYPE_15_RECORD, LENGTH_BYTE_OPT, "RECORD");
        OBJECT = new TypeRecord(TYPE_16_OBJECT, LENGTH_BYTE_OPT, "OBJECT");
        UNKNOWN4 = new TypeRecord(TYPE_78_UNKNOWN, LENGTH_BYTE_OPT, "UNKNOWN4");
        EVEOBJECTCONTAINER = new TypeRecord(TYPE_7E_EVEOBJECTCONTAINER, 4, "EVEOBJECTCONTAINER");
    }
    
    
    /**
     * Prepares text for COPY: a literal "NULL" becomes \N, backslashes, tabs and carriage returns
     * are escaped, and line feeds are dropped so a value stays on one line.
     */
    public static String encodeSQL(String input) {
        if("NULL".equals(input)) return "\\N";
        
    	char[] chars = input.toCharArray();
    	
    	StringBuffer sql = new StringBuffer();
    	for(int i=0;i<chars.length;i++)
	    	switch(chars[i]) {
	    		case '\\':
	    			sql.append("\\\\");
	    			break;
	    		
	    		case '\t':
	    			sql.append("\\t");
	    			break;
	    		
	    		case '\r':
	    			sql.append("\\r");
	    			break;
	    		
	    		case '\n':
	    			break;
	    			
	    		default:
	    			sql.append(chars[i]);
	    	}
    	
    	return sql.toString();
    }
    

	public EveDataReader(String args[]) {
		if(args.length>0) {
			for(int i=0;i<args.length;i++)
				readFile(args[i]);
		}
	}
	
	/**
	 * Record 1 supplies column names and types, record 2 prints the table header, and later
	 * records print tab-separated rows.
	 */
	private void processStream(InputStream is) throws IOException {
		int records = 0;
		int recNumber = 0;	// RECORD markers seen in this stream; the header goes at the second
	 	String offset = "";
	 	DataRecord rec;
	 	boolean firstField = true;
	 	LinkedList fieldNames = new LinkedList();
	 	LinkedList fieldTypes = new LinkedList();		// Make an attempt at data types
	 	
		// The counter is reset to 0 at each RECORD, so the 100-item limit counts items since the
		// last marker.
		for(int i=0;i<100;i++) {
			rec = new DataRecord(is);
			if(rec.typeId == -1) {
				System.out.println("");
				System.out.println("\\.");
				break;
			}
			
			// Datablocks are printed at once with a leading tab whatever the record count, and do
			// not change firstField.
			if(rec.typeId == TYPE_0D_DATABLOCK) {		// Data block
				System.out.print("\t" + encodeSQL(new String(rec.getData())));
				System.out.flush();
			} else if(rec.typeId == TYPE_15_RECORD) {	// RECORD
				records = rec.getInt();
				i = 0;
				recNumber++;
				if(recNumber==2) {
					System.out.println("-- ef_ prefix for EVE field");
					System.out.println("CREATE TABLE tablename (");
					
					for(int r=0;r<fieldNames.size();r++) {
						System.out.print("    ef_" + fieldNames.get(r) + " " + fieldTypes.get(r));

						if(r<fieldNames.size()-1)
							System.out.println(",");
						else
							System.out.println();
					}
					System.out.println(");");
					System.out.println("-- Load the data");
					System.out.print( "COPY tablename ( " );
					for(int r=0;r<fieldNames.size();r++) {
						System.out.print( "ef_" + fieldNames.get(r) );
						if(r<fieldNames.size()-1)
							System.out.print( ", " );
					}
					System.out.println( " ) FROM stdin;" );
				} else {
					System.out.println();
				}
				firstField = true;
			} 
		 	else {
		 		
		 		// Input that reaches a "BasicAgent" value stops processing of that file with no
		 		// closing \. line.
		 		if("BasicAgent".equals(rec.getString())) return;
		 		
		 		if(recNumber == 0) {
		 			// Values before the first record are skipped.
		 			records--;
		 		}
		 		else if(recNumber == 1) {
		 			fieldNames.add(rec.getString());
		 			
		 			// The column type is inferred from the first value's type code; types not
		 			// listed become varchar.
		 			switch(rec.typeId) {
			 			case TYPE_03_DATETIME:
			 				fieldTypes.add("timestamp");
			 				break;
			 				
			 			case TYPE_0A_DOUBLE:
			 			case TYPE_0B_DOUBLE_ZERO:
			 				fieldTypes.add("double");
			 				break;
			 				
		 				case TYPE_08_INT_ZERO:
		 				case TYPE_09_INT_ONE:
		 				case TYPE_04_UINT32BIT:
		 				case TYPE_1B_UINT32BIT:
		 				case TYPE_05_UINT16BIT:
		 				case TYPE_06_UINT8BIT:
		 				case TYPE_11_UINT8BIT:
		 				case TYPE_7E_EVEOBJECTCONTAINER:
		 				case TYPE_16_OBJECT:
		 				case TYPE_14_PROPERTY:
		 				case TYPE_78_UNKNOWN:
		 				case TYPE_55_UNK8BIT:
		 				case TYPE_15_RECORD:
		 				case TYPE_01_BOOL_FALSE:
		 				case TYPE_02_BOOL_TRUE:
		 					fieldTypes.add("integer");
		 					break;
			 				
		 				default:
		 					fieldTypes.add("varchar");
		 			}
			 			
		 			records--;
		 		} else {
		 			// A tab goes before every value except the first one after a RECORD marker.
		 			if(!firstField) System.out.print("\t");
		 			else firstField = false;
		 			
					System.out.print(offset + rec.getString());
					records--;
		 		}
		 	}

		}
	}
	
	
	
	/**
	 * Any failure, including a corrupt stream, is printed and that file is skipped; the stream is
	 * still closed.
	 */
	private void readFile(String fileName) {
		try {
			
			// Access the file as a stream
			FileInputStream fis = new FileInputStream(fileName);
			try {
				processStream(fis);
			} finally {
				fis.close();
			}
		}
		catch(Throwable t) {
			t.printStackTrace();
		}
	}
	
	public static void main(String[] args) {
		if(args.length == 0)
			args = new String[] { "Y:\\eclipse\\workspace\\EVE System Plotter\\config.Attributes.eve" };
		new EveDataReader(args);
	}
}
