/*
 * Renders an IData document as indented text, one line per key. Nested documents and each element
 * of a document array recurse two spaces deeper.
 */
package com.wm.util;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

/*
 * Manipulates the contents of an IData object (document) to produce a string
*/
public class StringComposer {
  /*  converts contents of an IData object to a string.
   */
   public static final String toString(IData data) {
		StringBuffer sb = new StringBuffer();
		appendReport(sb, 0, data);
   		return sb.toString();
	}


	private static final void appendReport(
					StringBuffer sb,
					int indent,
					IData data)
    {
		IDataCursor cursor = data.getCursor();

		while (cursor.next()) {
			String key = cursor.getKey();
    
			Object value = cursor.getValue();
    
			if (value == null) {
				appendKey(sb, indent, key + " = null\n" );
				continue;
			}

			// IData[] and String[] are tested inside this branch because both are Object[]
			// subtypes. An array of any other type prints only its size, for example "key =
			// *object[], size=3".
			if (value instanceof Object[]) {
				if (value instanceof IData[]) {
					IData[] dataArray = (IData[])value;
					for (int i=0; i < dataArray.length; i++) {
						// Each element gets its own header line, such as items[0], and its
						// contents follow two spaces deeper.
						appendKey(sb, indent, key + "[" + i + "]\n");
						appendReport(sb, indent + 2, dataArray[i]);
					}
				} else if (value instanceof String[]) {
					String[] stringArray = (String[]) value;
					appendKey(sb, indent, key + " = {" );
					for (int i=0; i < stringArray.length; i++) {
						sb.append( stringArray[i] );
						if ((i+1) < stringArray.length) sb.append( ", " );
					}
					sb.append( "}\n" );
				} else {
					Object[] objectArray = (Object[])value;
					appendKey(sb, indent, key + " = *object[], size=" + objectArray.length + "\n");
				}

				continue;
			}

			if (value instanceof IData) {
				appendKey(sb, indent, key + " = \n");
				appendReport(sb, indent + 2, (IData)value);
				continue;
			}

			if (value instanceof String) {
				appendKey(sb, indent, key + " = " + value + '\n');
				continue;
			}
    
			// Any other value prints its toString() followed by its runtime class in parentheses.
			appendKey(sb, indent, key + " = " + value.toString() + " (" + value.getClass() + ")\n");
		}
	}


	private static final void appendKey(
					StringBuffer sb,
					int indent,
					String key)
	{
		// An indent of 0 gives an empty array, so top-level keys start at the beginning of the
		// line.
		char[] charArray = new char[indent];
		for (int i=0; i < charArray.length; i++) {
			charArray[i] = ' ';
		}

		sb.append(charArray);
		sb.append(key);
	}

}
