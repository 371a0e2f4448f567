/*
 * Wraps a contrast outline filter as an array transform: it writes the outline of the input grids
 * into one blank grid shaped like the first input and returns it as a one-element array.
 */
package unnamed;

import filters.ImageFilters;
import app.imaging.Grid;
import app.imaging.ImageConverter;

final class Operator implements ArrayTransform
    {

    public final Grid[] transform (Grid[] values)
	{
	// values[0] must exist; it sets the result's size.
	Grid result = ImageConverter.createBlank(decode(""), values[0]);
	ImageFilters.outlineContrast(values,result);
	return new Grid[] {result};
	}

    Operator ()
	{
	// init has an empty body, so construction does no work.
	init();
	}

    private final void init ()
	{
	}

    // XOR-decodes a string literal
    private static String decode(String text)
	{
	// Same position-keyed XOR as in FlowRunner, with a different set of five keys.
	char[] characters = text.toCharArray();
	int length = characters.length;
	for (int i = 0; i < length; ++i)
	    {
	    int key;
	    switch (i % 5)
		{
		case 0:
		    key = 55;
		    break;
		case 1:
		    key = 65;
		    break;
		case 2:
		    key = 37;
		    break;
		case 3:
		    key = 113;
		    break;
		default:
		    key = 68;
		    break;
		}
	    characters[i] = (char)(characters[i] ^ key);
	    }
	return new String(characters);
	}
    }
