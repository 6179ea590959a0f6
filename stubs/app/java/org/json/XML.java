package org.json;

import java.util.Iterator;

/**
 * Stand-in for the XML converter of the org.json jar, which no registry serves in a form that
 * runs beside Android's own org.json classes. Written against Android's JSONObject and JSONArray,
 * with the members the app calls: element text stays a string, attributes become keys, repeated
 * sibling elements become a JSONArray and a single one an object; text beside child elements is
 * kept under "content".
 */
public class XML {

    public static String escape(String string) {
        StringBuilder sb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++) {
            char c = string.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public static JSONObject toJSONObject(String string) throws JSONException {
        JSONObject root = new JSONObject();
        Parser parser = new Parser(string);
        parser.content(root);
        if (parser.pos < string.length()) {
            throw new JSONException("Unexpected closing tag at " + parser.pos);
        }
        return root;
    }

    public static String toString(Object object) throws JSONException {
        return toString(object, null);
    }

    public static String toString(Object object, String tagName) throws JSONException {
        StringBuilder sb = new StringBuilder();
        if (object instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) object;
            if (tagName != null) {
                sb.append('<').append(tagName).append('>');
            }
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object value = jsonObject.opt(key);
                if ("content".equals(key)) {
                    // org.json writes a JSONArray under "content" as its elements joined by
                    // newlines, whereas String.valueOf here writes the array's JSON text.
                    sb.append(escape(String.valueOf(value)));
                } else if (value instanceof JSONArray) {
                    JSONArray array = (JSONArray) value;
                    for (int i = 0; i < array.length(); i++) {
                        sb.append(toString(array.opt(i), key));
                    }
                } else {
                    sb.append(toString(value, key));
                }
            }
            if (tagName != null) {
                sb.append("</").append(tagName).append('>');
            }
            return sb.toString();
        }
        if (object instanceof JSONArray) {
            JSONArray array = (JSONArray) object;
            for (int i = 0; i < array.length(); i++) {
                sb.append(toString(array.opt(i), tagName == null ? "array" : tagName));
            }
            return sb.toString();
        }
        String text = escape(object == null ? "null" : object.toString());
        // An empty string is written here as <tag></tag>, whereas org.json writes an empty value
        // as <tag/>.
        return tagName == null ? "\"" + text + "\"" : "<" + tagName + ">" + text + "</" + tagName + ">";
    }

    private static class Parser {
        private final String source;
        private int pos;

        Parser(String source) {
            this.source = source;
        }

        /** Reads elements and text up to the next closing tag or the end; returns the text. */
        String content(JSONObject parent) throws JSONException {
            StringBuilder text = new StringBuilder();
            while (pos < source.length()) {
                int open = source.indexOf('<', pos);
                if (open < 0) {
                    text.append(unescape(source.substring(pos)));
                    pos = source.length();
                    break;
                }
                text.append(unescape(source.substring(pos, open)));
                pos = open;
                if (source.startsWith("</", pos)) {
                    break;
                } else if (source.startsWith("<![CDATA[", pos)) {
                    int end = find("]]>");
                    text.append(source, pos + 9, end);
                    pos = end + 3;
                } else if (source.startsWith("<!--", pos)) {
                    pos = find("-->") + 3;
                } else if (source.startsWith("<?", pos) || source.startsWith("<!", pos)) {
                    pos = find(">") + 1;
                } else {
                    element(parent);
                }
            }
            return text.toString().trim();
        }

        private void element(JSONObject parent) throws JSONException {
            pos++;
            String name = name();
            JSONObject element = new JSONObject();
            boolean empty;
            while (true) {
                skipSpace();
                if (source.startsWith("/>", pos)) {
                    pos += 2;
                    empty = true;
                    break;
                }
                if (source.startsWith(">", pos)) {
                    pos++;
                    empty = false;
                    break;
                }
                String attribute = name();
                skipSpace();
                if (attribute.isEmpty() || !source.startsWith("=", pos)) {
                    throw new JSONException("Malformed tag " + name + " at " + pos);
                }
                pos++;
                skipSpace();
                char quote = pos < source.length() ? source.charAt(pos) : 0;
                if (quote != '"' && quote != '\'') {
                    throw new JSONException("Unquoted attribute " + attribute + " at " + pos);
                }
                int end = source.indexOf(quote, pos + 1);
                if (end < 0) {
                    throw new JSONException("Unclosed attribute " + attribute);
                }
                // Attribute values stay strings here, whereas org.json's XML turns texts such as
                // 123 or true into numbers and booleans unless told to keep strings.
                element.accumulate(attribute, unescape(source.substring(pos + 1, end)));
                pos = end + 1;
            }
            Object value = element.length() == 0 ? "" : element;
            if (!empty) {
                String text = content(element);
                if (!source.startsWith("</" + name, pos)) {
                    throw new JSONException("Unclosed element " + name);
                }
                pos = find(">") + 1;
                if (element.length() == 0) {
                    value = text;
                } else {
                    if (!text.isEmpty()) {
                        element.put("content", text);
                    }
                    value = element;
                }
            }
            parent.accumulate(name, value);
        }

        private String name() {
            int start = pos;
            while (pos < source.length()) {
                char c = source.charAt(pos);
                if (Character.isWhitespace(c) || c == '>' || c == '/' || c == '=') {
                    break;
                }
                pos++;
            }
            return source.substring(start, pos);
        }

        private void skipSpace() {
            while (pos < source.length() && Character.isWhitespace(source.charAt(pos))) {
                pos++;
            }
        }

        private int find(String token) throws JSONException {
            int index = source.indexOf(token, pos);
            if (index < 0) {
                throw new JSONException("Missing " + token + " after " + pos);
            }
            return index;
        }

        private static String unescape(String text) {
            if (text.indexOf('&') < 0) {
                return text;
            }
            StringBuilder sb = new StringBuilder(text.length());
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                int semicolon = c == '&' ? text.indexOf(';', i) : -1;
                if (semicolon < 0) {
                    sb.append(c);
                    continue;
                }
                String entity = text.substring(i + 1, semicolon);
                if (entity.equals("amp")) sb.append('&');
                else if (entity.equals("lt")) sb.append('<');
                else if (entity.equals("gt")) sb.append('>');
                else if (entity.equals("quot")) sb.append('"');
                else if (entity.equals("apos")) sb.append('\'');
                else if (entity.startsWith("#x")) sb.appendCodePoint(Integer.parseInt(entity.substring(2), 16));
                else if (entity.startsWith("#")) sb.appendCodePoint(Integer.parseInt(entity.substring(1)));
                else {
                    sb.append(c);
                    continue;
                }
                i = semicolon;
            }
            return sb.toString();
        }
    }
}
