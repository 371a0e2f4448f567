package cli;

import java.util.Hashtable;
import java.util.StringTokenizer;

//--------------------------------------------------------------------------------
//
// A command line argument parser
//
//--------------------------------------------------------------------------------

public class ArgParser {
    // hash of arguments to return
    private Hashtable values = new Hashtable(); // current hashtable of values

    private int count; // the count of positional arguments found
    private String[] names; // the raw command line arguments
   
    final static String FIRST_TAG = "";
    final static String SECOND_TAG = "";
    final static String THIRD_TAG = "";
    final static String FOURTH_TAG = "";
    final static String FIFTH_TAG = "";
    final static String SIXTH_TAG = "";
    // maps argument type names to the labels shown in the usage text
    private static Hashtable labelNames = new Hashtable();
    static {
        labelNames.put(decode(""), decode(""));
        labelNames.put(decode(""), decode(""));
        labelNames.put(decode(""), decode(""));
        labelNames.put(decode(""), decode(""));
        labelNames.put(decode(""), decode(""));
    }
    private final static boolean verbose = false;

    public Hashtable parse(String args) {
        try {
            // copy the arguments so that matched ones can be cleared
            String[] remaining = new String[names.length];
            for (int i = 0; i < remaining.length; i++) remaining[i] = names[i];
             
            // create a string tokenizer to break it up
            StringTokenizer st = new StringTokenizer(args, " ");
              
            // now scan the tokens
            while (st.hasMoreTokens()) {
                
                // get the argument name
                String argName = st.nextToken();
                String argType = st.nextToken();
                String argAlias = st.nextToken();
                Object value = extractOption(remaining, argName, argType, argAlias);
                if (value != null) {
                    if (argName.equals("-")) { // then this is a positional argument
                        values.put(new Integer(count), value);
                        count++;
                    }
                    else {
                        values.put(argName, value); // add this name with argValue
                    }
                }
                
            }
          
            // fail if any arguments were not consumed
            for (int i = 0; i < remaining.length; i++) {
                if (remaining[i] != null) {
                    throw new Exception(decode("") + remaining[i] + decode(""));
                }
            }

            // save the number of arguments
            values.put("count", new Integer(count));


           
            return values;

        }
        catch(Exception e) {
            System.err.println(decode(""));
            System.err.println(e.getMessage());
            ArgParser.printUsage(args);
           
            return null;
        }
    }
    // getString
    //
    // This returns an argument by number as a string
    public String getString(int argNumber) throws Exception {
        checkIndex(argNumber);

        return (String)values.get(new Integer(argNumber));
    }
    
    // findString
    //
    // This returns an argument by name as a string
    public String findString(String argName) {
        return (String)values.get(argName);
    }
    // getInteger
    //
    // This returns an argument by number as an integer
    public Integer getInteger(int argNumber) throws Exception {
        checkIndex(argNumber);
        return (Integer)values.get(new Integer(argNumber));
    }
    
    // findInteger
    //
    // This returns an argument by name as an integer
    public Integer findInteger(String argName) {
        return (Integer)values.get(argName);
    }
    // getFloat
    //
    // This returns an argument by number as a float
    public Float getFloat(int argNumber) throws Exception {
        checkIndex(argNumber);
        return (Float)values.get(new Integer(argNumber));
    }
    
    // findFloat
    //
    // This returns an argument by name as a float
    public Float findFloat(String argName) {
        return (Float)values.get(argName);
    }
    // getDouble
    //
    // This returns an argument by number as a double
    public Double getDouble(int argNumber) throws Exception {
        checkIndex(argNumber);
        return (Double)values.get(new Integer(argNumber));
    }
    
    // findDouble
    //
    // This returns an argument by name as a double
    public Double findDouble(String argName) {
        return (Double)values.get(argName);
    }
    
    // findBoolean
    //
    // This returns an argument by name as a boolean
    public Boolean findBoolean(String argName) {
        return (Boolean)values.get(argName);
    }
    // getInt
    //
    // This returns an argument by number as an integer primitive type
    public int getInt(int argNumber) throws Exception {
        checkIndex(argNumber);
        return ((Integer)values.get(new Integer(argNumber))).intValue();
    }
    // getFloatValue
    //
    // This returns an argument by number as a float primitive type
    public float getFloatValue(int argNumber) throws Exception {
        checkIndex(argNumber);
        return ((Float)values.get(new Integer(argNumber))).floatValue();
    }
    // getDoubleValue
    //
    // This returns an argument by number as a double primitive type
    public double getDoubleValue(int argNumber) throws Exception {
        checkIndex(argNumber);
        return ((Double)values.get(new Integer(argNumber))).doubleValue();
    }
    /* constructor
     *
     * This creates a new arg parser for a list of arguments.
     */
    public ArgParser(String[] argNames) {
        names = argNames;
        count = 0;
    }
    // checkIndex
    //
    // This throws if the index is not a valid positional argument number.
    private void checkIndex(int index) throws Exception {
        if ((index < 0) || (index >= count))
            throw new Exception(decode("") + index +  decode("") + (count-1));
    }
    // convertValue
    //
    // This converts an argument to the proper primtive, aborting if necessary
    private static Object convertValue(String argType, String argValue, String argName)
    throws Exception {
        try {
            if (argType.equals("float")) {
                return new Float(argValue);
            }
           
            if (argType.equals("double")) {
                return new Double(argValue);
            }
              
            
            if (argType.equals("int")) {
                return new Integer(argValue);
            }
            if (argType.equals("boolean")) {
                return new Boolean(argValue);
            }
          
            if (argType.equals("string")) {
                return argValue;
            }
          
            throw new Exception(decode("") + argType);

        }
        catch (Exception e) {
            String label = (String)labelNames.get(argType);
            if (label == null) label = argType;
            throw new Exception(decode("") + argType + decode("") + argValue + decode("") + argName + "");
        }
    }

    // extractOption
    //
    // This extracts an option argument from the arguments
    private static Object extractOption(String[] args, String argument, String valueType, String valueName)
    throws Exception {
        Object result = null;
        if (argument.equals("-")) { // then this is a positional argument
            for (int i = 0; i < args.length; i++) {
                if ((args[i] != null) &&
                (!args[i].startsWith("-")) &&
                ((i <= 0) || (args[i-1] == null) || (!args[i-1].startsWith("-")))) {

                    // record the value
                    result = ArgParser.convertValue(valueType, args[i], valueName);
                  
                    // remove the value, so it clobbers later duplicates
                    args[i] = null;
                    break;
                }
            }
            if (result == null) {
                throw new Exception(decode("") + valueName + "");
            }
            else {
                return result;
            }

        }

        else {
            for (int i = 0; i < args.length; i++) {
                if (args[i] != null) {
                    if (args[i].equals(argument)) {

                        if (valueType.equals("flag")) {
                            // just have the argument exist
                            args[i] = null; // clobber it in the args list
                            result = new Boolean(true);
                        }
                        else {
                            if (i+1 == args.length)
                                throw new Exception(decode("") + argument);
                            result = ArgParser.convertValue(valueType, args[i+1], valueName);
                            args[i+1] = null;
                            args[i] = null; // clobber it in the args list
                            i++; // skip it next time
                        }
                    }
                }
            }
            return result;
        }
    }
    // printUsage
    //
    // This prints the command line template
    static public void printUsage(String args) {
        System.err.println(decode(""));

        StringTokenizer st = new StringTokenizer(args, " ");
        while (st.hasMoreTokens()) {
            String argName = st.nextToken();
            String argType = st.nextToken();
            String argAlias = st.nextToken();

            // look up the label for the argument type
            String printedArgType = (String)labelNames.get(argType);
            if (printedArgType == null) printedArgType = argType;

            // now print the proper info on one line
            int current = 4;
            System.err.write(ArgParser.blank, 0, 4);
            if (!argName.equals("-")) {
                System.err.print(argName);
                current += argName.length();
                if (20-current > 0) {
                    System.err.write(ArgParser.blank, 0, 20-current);
                    current = 20;
                }
                else {
                    System.err.print(" ");
                }
            }
            System.err.print("" + argAlias + "");
            current += (argAlias.length() + 2);
            if (current < 65)
                System.err.write(ArgParser.blank, 0, 65-current);
            else {
                System.err.println("");
                System.err.write(ArgParser.blank, 0, 20);
            }
            System.err.println("" + printedArgType + "");
        }

    }
    // just blanks
    static byte blank[];
    static {
        blank = new byte[80];
        for (int i = 0; i < 80; i++) blank[i] = ' ';
    }
    // main
    //
    // Performs a simple test of the parser
    static public void main(String args[]) {
        try {
            ArgParser ap = new ArgParser(args);
            Hashtable h = ap.parse("-exponent int exponent -bits int bits -flag flag flag - string input1 - string input2");

            if (h == null) System.exit(1);

            String input2 = (String)h.get(new Integer(1));
            String input1 = (String)h.get(new Integer(0));
            int exponent = -1;
            if (h.get("-exponent")!= null)
                exponent = ((Integer)h.get("-exponent")).intValue();
            int bits = -1;
            if (h.get("-bits")!= null)
                bits = ((Integer)h.get("-bits")).intValue();
            boolean boolean_value = false;
            if (h.get("-flag")!= null)
                boolean_value = ((Boolean)h.get("-flag")).booleanValue();
            
            
            
            System.out.println(decode("") + input1);
            System.out.println(decode("") + input2);
            System.out.println(decode("") + exponent);
            System.out.println(decode("") + boolean_value);

            // read the same values through the accessor methods
            input1 = ap.getString(0);
            input2 = ap.getString(1);
            Integer exponentInt = ap.findInteger("-exponent");
            Integer bitsInt = ap.findInteger("-bits");
            Boolean boolValue = ap.findBoolean("-flag");
            System.out.println(decode(""));
            System.out.println(decode("") + input1);
            System.out.println(decode("") + input2);
            if (exponentInt!= null)
                System.out.println(decode("") + exponentInt);
          
            if (bitsInt!= null)
                System.out.println(decode("") + bitsInt);
          
            System.out.println(decode("") + boolValue);
          
          
        }
        catch (Exception e) {
            System.err.println(e.getMessage());
        }

    }

    private static String decode(String string) {
        char[] chars = string.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++) {
            switch (i%5) {
            case 0: chars[i] = (char)(chars[i] ^ 0x3c); break;
            case 1: chars[i] = (char)(chars[i] ^ 0x21); break;
            case 2: chars[i] = (char)(chars[i] ^ 0x4b); break;
            case 3: chars[i] = (char)(chars[i] ^ 0x01); break;
            default: chars[i] = (char)(chars[i] ^ 0x2b); break;
            }
        }
        return new String(chars);
    }
}
