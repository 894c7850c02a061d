/*
 * Describes one line of printed output: its text, kind, font size, alignment and bold, italic and
 * underline flags. Callers pass integer codes, which are mapped to enums whose asInt values the
 * getters return. Separator and footer lines ignore the stored text. A separator also reports
 * center alignment, font code 0 and MEDIUM size whatever was set. Setting type 4 additionally
 * resets size, alignment and text.
 */
package k2m.koli.model;

public class ModelLineToPrint {

    ALIGMENT aligment;

    String value;

    TYPE type;

    FONT_SIZE font_size;

    boolean bold;
    boolean italic;
    boolean underline;

    /**
     * Returned by getValue for every separator line, whatever value holds.
     */
    public static final String SEPARATOR = "______________________________________________\n";
    public static final String FOOTER = "Powered by ParkingService.example\n";

    /**
     * Defaults to a regular line, medium size and left alignment.
     */
    public ModelLineToPrint(){

        this.setType(1);
        this.setFont_size(2);
        this.setAligment(1);
    }

    /**
     * Alignment is set here only when lineType is 4. For other non-separator types, setAligment
     * must be called before getAligment or the null alignment throws.
     */
    public ModelLineToPrint(int lineType, int lineFontSize){
        this.setType(lineType);
        this.setFont_size(lineFontSize);
    }

    public void setFontType(boolean bold, boolean italic, boolean underline){
        this.bold = bold;
        this.italic = italic;
        this.underline = underline;
    }

    public boolean isBold(){
        return this.bold;
    }

    public boolean isItalic(){
        return italic;
    }

    public boolean isUnderline(){
        return underline;
    }

    public String getValue() {

        if(this.type == TYPE.SEPARATOR){
            return SEPARATOR;
        }else if(this.type == TYPE.FOOTER) {
            return FOOTER;
        }else{
            return value;
        }
    }

    public void setValue(String value) {
        // Every "anyType{}" occurrence becomes three spaces; a null argument throws
        // NullPointerException.
        this.value = value.replace("anyType{}", "   ");
    }

    public int getType(){

        return this.type.asInt();
    }

    public void setType(int type){

        // Codes outside 1 to 5 leave the type unchanged, which is still null on a fresh object
        // from the two-argument constructor.
        switch(type){
            case 1:
                this.type = TYPE.REGULAR;
                break;

            case 2:
                this.type = TYPE.SEPARATOR;
                break;

            case 3:
                this.type = TYPE.LOGO;
                break;

            case 4:
                this.type = TYPE.FOOTER;
                // A footer always gets small size, left alignment and the FOOTER text, overriding
                // earlier settings.
                this.setFont_size(1);
                this.setAligment(1);
                this.setValue(FOOTER);
                break;

            case 5:
                this.type = TYPE.BARCODE;
                break;

        }
    }

    public int getAligment(){

        // Separators report CENTER regardless of the stored alignment.
        if(this.type == TYPE.SEPARATOR){

            return ALIGMENT.CENTER.asInt();
        }else{

            return this.aligment.asInt();
        }

    }

    public void setAligment(int aligment){

        // Codes outside 1 to 3 are ignored and keep the previous alignment.
        switch(aligment){

            case 1:
                this.aligment = ALIGMENT.LEFT;
                break;

            case 2:
                this.aligment = ALIGMENT.CENTER;
                break;

            case 3:
                this.aligment = ALIGMENT.RIGHT;
                break;
        }
    }

    public int getFont_size(){

        // Separators report font code 0, the same code MEDIUM returns.
        if(this.type == TYPE.SEPARATOR){

            return 0;
        }else{

            return this.font_size.asInt();
        }
    }

    public FONT_SIZE getFontSizeType(){
        if(this.type == TYPE.SEPARATOR){

            return FONT_SIZE.MEDIUM;
        }else{
            return font_size;
        }
    }

    /**
     * Unlike the other size getters, this has no separator override and uses the stored size
     * directly.
     */
    public int getLength(){

        return this.font_size.length();
    }

    public void setFont_size(int font_size){

        // Codes outside 1 to 3 keep the previous size.
        switch(font_size){
            case 1:
                this.font_size = FONT_SIZE.SMALL;
                break;

            case 2:
                this.font_size = FONT_SIZE.MEDIUM;
                break;

            case 3:
                this.font_size = FONT_SIZE.LARGE;
                break;

        }
    }

    /**
     * Each constant supplies the integer getAligment returns.
     */
    public enum ALIGMENT{
        LEFT{
            @Override
            public int asInt(){
                return 0x30;
            }
        },
        CENTER{
            @Override
            public int asInt(){
                return 0x31;
            }
        },
        RIGHT{
            @Override
            public int asInt(){
                return 0x32;
            }
        };

        abstract public int asInt();

    }

    /**
     * asInt gives the code returned by getFont_size; length gives the value getLength returns.
     */
    public enum FONT_SIZE{
        SMALL{
            @Override
            public int asInt(){
                return 1;
            }

            @Override
            public int length(){
                return 64;
            }
        },
        MEDIUM{
            @Override
            public int asInt(){
                return 0;
            }

            @Override
            public int length(){
                return 48;
            }
        },
        LARGE{
            @Override
            public int asInt(){
                return 0x30;
            }

            @Override
            public int length(){
                return 24;
            }
        };

        abstract public int asInt();
        abstract public int length();
    }

    /**
     * asInt returns the same code that setType accepts, so getType round-trips with setType.
     */
    public enum TYPE{
        REGULAR{
            @Override
            public int asInt(){
                return 1;
            }
        },
        SEPARATOR{
            @Override
            public int asInt(){
                return 2;
            }
        },
        LOGO{
            @Override
            public int asInt(){
                return 3;
            }
        },
        FOOTER{
            @Override
            public int asInt(){
                return 4;
            }
        },
        BARCODE{
            @Override
            public int asInt(){
                return 5;
            }
        };

        abstract public int asInt();
    }
}
