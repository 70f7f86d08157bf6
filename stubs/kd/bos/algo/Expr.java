// Stand-in for the host platform's in-memory data set engine: parser and evaluator of the small
// SQL-like expression language of addField, select, where, sum, updateField and orderBy.
package kd.bos.algo;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/**
 * A compiled expression over the rows of one row meta: field names (with dots), numbers, 'text'
 * ('' escapes a quote), null, unary minus, + - * /, = <> != < <= > >=, is [not] null, and, or,
 * parentheses, case when .. then .. [when ..] [else ..] end, cast(x as string|int|long|decimal|date),
 * to_char(date, 'yyyy-MM'). Comparisons and arithmetic with null give null (SQL rules); + with a
 * text operand joins text, null joining as empty; / always gives a decimal.
 */
final class Expr {
    /** The result type; null for the bare null literal, whose type the caller decides. */
    final DataType type;
    /** The field name as written, when the expression is a plain field reference. */
    final String fieldName;
    private final Function<Object[], Object> fn;

    private Expr(DataType type, String fieldName, Function<Object[], Object> fn) {
        this.type = type;
        this.fieldName = fieldName;
        this.fn = fn;
    }

    private static Expr of(DataType type, Function<Object[], Object> fn) {
        return new Expr(type, null, fn);
    }

    /** Nulls of a known type. */
    static Expr nulls(DataType type) {
        return of(type, row -> null);
    }

    Object eval(Object[] row) {
        return fn.apply(row);
    }

    boolean test(Object[] row) {
        return Boolean.TRUE.equals(eval(row));
    }

    /** A select item: an expression and its output name. */
    record Item(Expr expr, String name) {
    }

    static Expr compile(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.logic(true);
        p.expectEnd();
        return e;
    }

    /** "expr", "expr alias" or "expr as alias"; without an alias a field keeps its name, else the text. */
    static Item compileItem(String text, RowMeta meta) {
        Parser p = new Parser(text, meta);
        Expr e = p.logic(true);
        String alias = p.accept("as") || p.tokens.get(p.pos).startsWith("w") ? p.name() : null;
        p.expectEnd();
        return new Item(e, alias != null ? alias : e.fieldName != null ? e.fieldName : text.trim());
    }

    /** Tokens carry a kind prefix: n = number, s = text, w = word, o = operator, e = end. */
    private static List<String> tokenize(String s) {
        List<String> tokens = new ArrayList<>();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("s");
                for (i++; i < s.length() && (s.charAt(i) != '\'' || s.startsWith("''", i)); i++) {
                    sb.append(s.charAt(i));
                    i += s.startsWith("''", i) ? 1 : 0;
                }
                if (i++ >= s.length()) {
                    throw new IllegalArgumentException("Unclosed text in expression: " + s);
                }
                tokens.add(sb.toString());
            } else if (Character.isDigit(c) || c == '.') {
                while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
                    i++;
                }
                tokens.add("n" + s.substring(start, i));
            } else if (Character.isLetter(c) || c == '_' || c == '$') {
                while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || "_$.".indexOf(s.charAt(i)) >= 0)) {
                    i++;
                }
                tokens.add("w" + s.substring(start, i));
            } else if (List.of("<=", ">=", "<>", "!=").contains(s.substring(i, Math.min(i + 2, s.length())))) {
                tokens.add("o" + s.substring(i, i += 2));
            } else if ("=<>+-*/(),".indexOf(c) >= 0) {
                tokens.add("o" + c);
                i++;
            } else {
                throw new IllegalArgumentException("Unexpected '" + c + "' in expression: " + s);
            }
        }
        tokens.add("e");
        return tokens;
    }

    /** Precedence, loosest first: or, and, comparison, + -, * /, unary minus, primary. */
    private static final class Parser {
        private final String text;
        private final RowMeta meta;
        private final List<String> tokens;
        private int pos;

        Parser(String text, RowMeta meta) {
            if (text == null || text.isBlank()) {
                throw new IllegalArgumentException("Empty expression");
            }
            this.text = text;
            this.meta = meta;
            this.tokens = tokenize(text);
        }

        /** Consumes the next token if it is this word (any case) or operator. */
        boolean accept(String word) {
            String t = tokens.get(pos);
            if ((t.startsWith("w") || t.startsWith("o")) && t.substring(1).equalsIgnoreCase(word)) {
                pos++;
                return true;
            }
            return false;
        }

        void expect(String word) {
            if (!accept(word)) {
                throw error("expected '" + word + "'");
            }
        }

        String name() {
            if (!tokens.get(pos).startsWith("w")) {
                throw error("expected a name");
            }
            return tokens.get(pos++).substring(1);
        }

        void expectEnd() {
            if (!tokens.get(pos).equals("e")) {
                throw error("unexpected '" + tokens.get(pos).substring(1) + "'");
            }
        }

        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " at token " + pos + " of expression: " + text);
        }

        /** or (when or is true) or and: three-valued, TRUE dominating or, FALSE dominating and. */
        Expr logic(boolean or) {
            Expr left = or ? logic(false) : comparison();
            while (accept(or ? "or" : "and")) {
                Expr l = left;
                Expr r = or ? logic(false) : comparison();
                Boolean dominant = or;
                left = of(DataType.BooleanType, row -> {
                    Object a = l.eval(row);
                    Object b = r.eval(row);
                    if (dominant.equals(a) || dominant.equals(b)) {
                        return dominant;
                    }
                    return a == null || b == null ? null : !dominant;
                });
            }
            return left;
        }

        Expr comparison() {
            Expr left = arithmetic(false);
            if (accept("is")) {
                boolean not = accept("not");
                expect("null");
                return of(DataType.BooleanType, row -> (left.eval(row) == null) != not);
            }
            for (String op : new String[] {"=", "<>", "!=", "<=", ">=", "<", ">"}) {
                if (accept(op)) {
                    Expr right = arithmetic(false);
                    return of(DataType.BooleanType, row -> {
                        Object a = left.eval(row);
                        Object b = right.eval(row);
                        if (a == null || b == null) {
                            return null;
                        }
                        int c = Values.compare(a, b);
                        return switch (op) {
                            case "=" -> c == 0;
                            case "<>", "!=" -> c != 0;
                            case "<=" -> c <= 0;
                            case ">=" -> c >= 0;
                            case "<" -> c < 0;
                            default -> c > 0;
                        };
                    });
                }
            }
            return left;
        }

        /** + and - (multiplicative false) or * and / (multiplicative true), left to right. */
        Expr arithmetic(boolean multiplicative) {
            Expr left = multiplicative ? unary() : arithmetic(true);
            String[] ops = multiplicative ? new String[] {"*", "/"} : new String[] {"+", "-"};
            while (true) {
                String op = accept(ops[0]) ? ops[0] : accept(ops[1]) ? ops[1] : null;
                if (op == null) {
                    return left;
                }
                left = operate(op, left, multiplicative ? unary() : arithmetic(true));
            }
        }

        Expr unary() {
            if (!accept("-")) {
                return primary();
            }
            Expr e = unary();
            return operate("*", e, of(DataType.IntegerType, row -> -1));
        }

        Expr primary() {
            String t = tokens.get(pos++);
            String s = t.substring(1);
            if (t.startsWith("n")) {
                BigDecimal d = new BigDecimal(s);
                int bits = s.contains(".") ? 64 : d.toBigInteger().bitLength();
                Object v = bits < 32 ? (Object) d.intValue() : bits < 64 ? (Object) d.longValue() : d;
                return of(bits < 32 ? DataType.IntegerType : bits < 64 ? DataType.LongType : DataType.BigDecimalType,
                    row -> v);
            }
            if (t.startsWith("s")) {
                return of(DataType.StringType, row -> s);
            }
            if (t.equals("o(")) {
                Expr e = logic(true);
                expect(")");
                return e;
            }
            if (!t.startsWith("w")) {
                pos--;
                throw error("unexpected '" + s + "'");
            }
            String word = s.toLowerCase(Locale.ROOT);
            if (word.equals("null")) {
                return of(null, row -> null);
            }
            if (word.equals("case")) {
                return caseWhen();
            }
            if (accept("(")) {
                return function(word);
            }
            int index = meta.indexOf(s);
            if (index < 0) {
                pos--;
                throw error("unknown field '" + s + "'");
            }
            return new Expr(meta.fieldAt(index).getDataType(), s, row -> row[index]);
        }

        /** The result type unifies the branches: equal types stay, numbers widen, mixed gives text. */
        Expr caseWhen() {
            List<Expr> conditions = new ArrayList<>();
            List<Expr> results = new ArrayList<>();
            while (accept("when")) {
                conditions.add(logic(true));
                expect("then");
                results.add(logic(true));
            }
            if (conditions.isEmpty()) {
                throw error("expected 'when'");
            }
            Expr otherwise = accept("else") ? logic(true) : of(null, row -> null);
            expect("end");
            List<DataType> types = new ArrayList<>();
            results.forEach(r -> types.add(r.type));
            types.add(otherwise.type);
            DataType type = Values.unify(types);
            return of(type, row -> {
                for (int i = 0; i < conditions.size(); i++) {
                    if (conditions.get(i).test(row)) {
                        return Values.convert(results.get(i).eval(row), type);
                    }
                }
                return Values.convert(otherwise.eval(row), type);
            });
        }

        Expr function(String name) {
            Expr arg = logic(true);
            if (name.equals("cast")) {
                expect("as");
                DataType type = switch (name().toLowerCase(Locale.ROOT)) {
                    case "string", "varchar", "char" -> DataType.StringType;
                    case "int", "integer" -> DataType.IntegerType;
                    case "long", "bigint" -> DataType.LongType;
                    case "decimal", "numeric" -> DataType.BigDecimalType;
                    case "date", "datetime" -> DataType.DateType;
                    default -> throw error("unknown cast type");
                };
                expect(")");
                return of(type, row -> Values.convert(arg.eval(row), type));
            }
            if (name.equals("to_char")) {
                expect(",");
                Expr pattern = logic(true);
                expect(")");
                return of(DataType.StringType, row -> {
                    Date d = Values.date(arg.eval(row));
                    Object p = pattern.eval(row);
                    return d == null || p == null ? null : new SimpleDateFormat(p.toString()).format(d);
                });
            }
            throw error("unknown function '" + name + "'");
        }

        Expr operate(String op, Expr l, Expr r) {
            if (op.equals("+") && (l.type == DataType.StringType || r.type == DataType.StringType)) {
                return of(DataType.StringType, row -> {
                    Object a = l.eval(row);
                    Object b = r.eval(row);
                    return (a == null ? "" : Values.text(a)) + (b == null ? "" : Values.text(b));
                });
            }
            DataType type = op.equals("/") ? DataType.BigDecimalType
                : Values.widerNumeric(l.type == null ? r.type : l.type, r.type == null ? l.type : r.type);
            return of(type, row -> {
                Object a = Values.convert(l.eval(row), type);
                Object b = Values.convert(r.eval(row), type);
                if (a == null || b == null) {
                    return null;
                }
                if (type != DataType.BigDecimalType) {
                    long x = ((Number) a).longValue();
                    long y = ((Number) b).longValue();
                    long v = op.equals("+") ? Math.addExact(x, y) : op.equals("-") ? Math.subtractExact(x, y)
                        : Math.multiplyExact(x, y);
                    return type == DataType.IntegerType ? (Object) Math.toIntExact(v) : (Object) v;
                }
                BigDecimal x = (BigDecimal) a;
                BigDecimal y = (BigDecimal) b;
                return switch (op) {
                    case "+" -> x.add(y);
                    case "-" -> x.subtract(y);
                    case "*" -> x.multiply(y);
                    default -> y.signum() == 0 ? null : x.divide(y, MathContext.DECIMAL64);
                };
            });
        }
    }
}
