/*
 * Parses JSON text into plain Java maps, lists and scalars, and renders such values back as
 * indented JSON. Parsing is recursive descent over one Parser that holds the text and a cursor.
 * value() looks at the next non-blank character and hands off to object, array, string, literal or
 * number. Each of those advances pos past what it consumed, and parse then requires that only
 * blanks and comments remain. Writing walks the value tree with an indent that grows by two spaces
 * per level.
 */
package dev.interlink.json;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The small JSON reader and writer behind {@code config.json} and {@code report.json}.
 *
 * <p>{@link #parse} gives a {@link LinkedHashMap} for an object (key order kept), a {@link List}
 * for an array, and String, Number (Long or Double), Boolean or null for the rest. It also
 * accepts {@code //} line comments, which the config template is full of. {@link #write} renders
 * the same shapes as indented JSON in the map's own order.
 */
public final class MiniJson {
  /**
   * Strict JSON number grammar: no leading zeros, no plus sign, and digits on both sides of a
   * point. Group 2 is the fraction and group 3 the exponent, and number() reads both to choose
   * Long or Double.
   */
  private static final Pattern NUMBER = Pattern.compile("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?");

  private MiniJson() {}

  /** Malformed input; the message says where, as line and column. */
  public static final class JsonException extends RuntimeException {
    public JsonException(String message) {
      super(message);
    }
  }

  public static Object parse(String text) {
    var p = new Parser(text);
    Object value = p.value();
    p.skip();
    // Anything but blanks and comments after the first value is rejected, so "1 2" or "{} x" fails
    // instead of dropping the rest.
    if (p.pos < text.length()) throw p.error("unexpected text after the value");
    return value;
  }

  private static final class Parser {
    final String s;
    int pos;

    Parser(String s) {
      this.s = s;
    }

    JsonException error(String what) {
      int line = 1;
      int column = 1;
      for (int i = 0; i < pos; i++) {
        if (s.charAt(i) == '\n') {
          line++;
          column = 1;
        } else {
          column++;
        }
      }
      return new JsonException(what + " at line " + line + ", column " + column);
    }

    /** Skips white space and {@code //} comments. */
    void skip() {
      while (pos < s.length()) {
        // A comment is consumed up to its newline but not including it, and the next loop pass
        // skips that newline as white space. Comments are only recognised here, between tokens, so
        // // inside a string stays text.
        if (" \t\r\n".indexOf(s.charAt(pos)) >= 0) pos++;
        else if (s.startsWith("//", pos)) while (pos < s.length() && s.charAt(pos) != '\n') pos++;
        else return;
      }
    }

    boolean accept(char c) {
      skip();
      if (pos < s.length() && s.charAt(pos) == c) {
        pos++;
        return true;
      }
      return false;
    }

    void expect(char c) {
      if (!accept(c)) throw error(pos < s.length() ? "expected '" + c + "'" : "unexpected end of input");
    }

    Object value() {
      skip();
      if (pos >= s.length()) throw error("unexpected end of input");
      char c = s.charAt(pos);
      // Only the first character picks the branch. Anything unrecognised goes to number(), which
      // reports "unexpected character", so a ']' after a trailing comma in an array fails there.
      return switch (c) {
        case '{' -> object();
        case '[' -> array();
        case '"' -> string();
        case 't' -> literal("true", Boolean.TRUE);
        case 'f' -> literal("false", Boolean.FALSE);
        case 'n' -> literal("null", null);
        default -> number();
      };
    }

    Map<String, Object> object() {
      var map = new LinkedHashMap<String, Object>();
      // value() has already checked the '{'. Duplicate keys are accepted: put keeps the last
      // value, at the first key's position in the LinkedHashMap.
      pos++;
      if (accept('}')) return map;
      do {
        skip();
        // After a comma this also rejects a trailing comma, as in {"a": 1,}, with "expected a
        // string key".
        if (!s.startsWith("\"", pos)) throw error("expected a string key");
        String key = string();
        expect(':');
        map.put(key, value());
      } while (accept(','));
      expect('}');
      return map;
    }

    List<Object> array() {
      var list = new ArrayList<Object>();
      pos++;
      if (accept(']')) return list;
      do {
        list.add(value());
      } while (accept(','));
      expect(']');
      return list;
    }

    String string() {
      var sb = new StringBuilder();
      pos++;
      while (true) {
        if (pos >= s.length()) throw error("unterminated string");
        char c = s.charAt(pos);
        if (c == '"') {
          pos++;
          return sb.toString();
        }
        if (c < 0x20) throw error("control character in string");
        pos++;
        if (c != '\\') {
          sb.append(c);
          continue;
        }
        // A backslash as the last character yields 0, which falls to the default branch and
        // reports "bad escape" rather than "unterminated string".
        char e = pos < s.length() ? s.charAt(pos++) : 0;
        switch (e) {
          case '"', '\\', '/' -> sb.append(e);
          case 'b' -> sb.append('\b');
          case 'f' -> sb.append('\f');
          case 'n' -> sb.append('\n');
          case 'r' -> sb.append('\r');
          case 't' -> sb.append('\t');
          case 'u' -> {
            int code = 0;
            for (int i = 0; i < 4; i++) {
              int digit = pos < s.length() ? Character.digit(s.charAt(pos), 16) : -1;
              if (digit < 0) throw error("bad \\u escape");
              code = code * 16 + digit;
              pos++;
            }
            sb.append((char) code);
          }
          default -> throw error("bad escape");
        }
      }
    }

    Object literal(String word, Object value) {
      if (!s.startsWith(word, pos)) throw error("unexpected character '" + s.charAt(pos) + "'");
      pos += word.length();
      return value;
    }

    Number number() {
      // lookingAt anchors the match at pos without requiring it to reach the end, so "01" matches
      // only "0" and the caller then rejects the "1".
      Matcher m = NUMBER.matcher(s).region(pos, s.length());
      if (!m.lookingAt()) throw error("unexpected character '" + s.charAt(pos) + "'");
      pos = m.end();
      String t = m.group();
      // Whole numbers under 19 characters always fit in a long and stay exact; the rest become doubles.
      if (m.group(2) == null && m.group(3) == null && t.length() < 19) return Long.parseLong(t);
      return Double.parseDouble(t);
    }
  }

  /** Renders {@code value} as JSON indented by two spaces, ending with a newline. */
  public static String write(Object value) {
    var sb = new StringBuilder();
    write(value, sb, "");
    return sb.append('\n').toString();
  }

  private static void write(Object value, StringBuilder sb, String indent) {
    if (value == null || value instanceof Boolean || value instanceof Number) {
      sb.append(value);
    } else if (value instanceof String s) {
      quote(s, sb);
    } else if (value instanceof Map<?, ?> || value instanceof List<?>) {
      boolean isMap = value instanceof Map<?, ?>;
      Collection<?> items = isMap ? ((Map<?, ?>) value).entrySet() : (List<?>) value;
      String inner = indent + "  ";
      sb.append(isMap ? '{' : '[');
      // The first item follows a bare newline and each later item follows a comma and newline, so
      // no trailing comma is written. Example: the map {a=1, b=[]} renders as the lines {, then
      // "a": 1, then "b": [], then }.
      String separator = "\n";
      for (Object item : items) {
        sb.append(separator).append(inner);
        if (isMap) {
          var e = (Map.Entry<?, ?>) item;
          quote(String.valueOf(e.getKey()), sb);
          sb.append(": ");
          item = e.getValue();
        }
        write(item, sb, inner);
        separator = ",\n";
      }
      if (!items.isEmpty()) sb.append('\n').append(indent);
      sb.append(isMap ? '}' : ']');
    } else {
      throw new JsonException("cannot write a " + value.getClass().getName() + " as JSON");
    }
  }

  private static void quote(String s, StringBuilder sb) {
    sb.append('"');
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        case '"' -> sb.append("\\\"");
        case '\\' -> sb.append("\\\\");
        case '\n' -> sb.append("\\n");
        case '\r' -> sb.append("\\r");
        case '\t' -> sb.append("\\t");
        default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
      }
    }
    sb.append('"');
  }
}
