/*
 * Evaluates typed arithmetic expressions on the device and shows the result, using a screen built
 * entirely in code. The keypad and function buttons only insert text into the expression field.
 * The "计算 =" button reads that text, normalises operator symbols and passes it to evaluate.
 * evaluate parses the expression with two stacks, and apply performs each operator or function on
 * the value stack. Any exception from parsing or evaluation is caught in calc and shown as a
 * failure message with a toast.
 */
package com.ixverix.dibeta;

import android.app.Activity;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Stack;

/** 表达式计算器（中缀解析，不使用 JS 引擎）。 */
public class CalculatorActivity extends Activity {
    /**
     * Fixed ARGB colours shared by the layout helpers below, which gives a single dark theme with
     * no resource lookups.
     */
    private static final int BG   = 0xFF0B1020;
    private static final int CARD2= 0xFF18244A;
    private static final int TEXT = 0xFFF2F6FF;
    private static final int SEC  = 0xFF9FB0E0;
    private static final int ACCENT=0xFF4F8CFF;
    private static final int EQ   = 0xFF34C759;

    /**
     * Assigned in onCreate and read by insert and calc, so the buttons must not fire before
     * onCreate has built them.
     */
    private EditText exprEt; private TextView result;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Some platform levels can reject setting the status bar colour, so any failure is ignored
        // and the screen still builds.
        try { getWindow().setStatusBarColor(BG); } catch (Throwable ignored) {}
        LinearLayout root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        A11y.avoidStatusBar(this, root);
        root.addView(A11y.topBar(this,"表达式计算器"));
        ScrollView sv = new ScrollView(this);
        LinearLayout c = new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL); c.setPadding(dp(16),dp(8),dp(16),dp(24));
        sv.addView(c, new FrameLayout.LayoutParams(-1,-2));
        // Height 0 with weight 1 lets the scroll area fill whatever space the top bar leaves.
        root.addView(sv, new LinearLayout.LayoutParams(-1,0,1));
        setContentView(root);

        c.addView(sub("输入算式，如 (12+8)×3 或 sin(30)+sqrt(16)。支持 + - × ÷ % ^ 括号和常见函数，本机计算。"));
        c.addView(label("算式"));
        exprEt = new EditText(this); exprEt.setBackground(editBg()); exprEt.setTextColor(TEXT);
        // Starts with a sample expression so that pressing calculate at once shows "= 60".
        exprEt.setPadding(dp(12),dp(12),dp(12),dp(12)); exprEt.setTextSize(18); exprEt.setText("(12+8)*3");
        exprEt.setInputType(android.text.InputType.TYPE_CLASS_TEXT); exprEt.setGravity(Gravity.CENTER_VERTICAL);
        A11y.name(exprEt, "算式输入"); c.addView(exprEt, lpMatch());

        // 键盘
        String[][] keys = {{"7","8","9","÷","("},{"4","5","6","×",")"},{"1","2","3","-","%"},{"0",".","^","+","√"}};
        for (String[] row : keys) {
            LinearLayout r = new LinearLayout(this); r.setOrientation(LinearLayout.HORIZONTAL);
            for (String k : row) {
                // Each key inserts its own label; insert maps the display symbols ÷, × and √ to
                // parser tokens.
                Button b = keyBtn(k); b.setOnClickListener(v -> insert(k));
                // Width 0 with weight 1 splits each row into five equal columns.
                r.addView(b, new LinearLayout.LayoutParams(0, dp(46), 1));
            }
            c.addView(r, lpMatch());
        }
        LinearLayout func = row();
        func.addView(btn("sin", v -> insert("sin(")));
        func.addView(btn("cos", v -> insert("cos(")));
        func.addView(btn("计算 =", v -> calc()));
        c.addView(func, lpMatch());

        c.addView(label("结果"));
        result = tv("—",20); result.setTextColor(EQ);
        result.setBackground(editBg()); result.setPadding(dp(12),dp(14),dp(12),dp(14));
        result.setTextIsSelectable(true); A11y.name(result, "计算结果");
        c.addView(result, lpMatch());
    }

    /**
     * Maps a key label to the text the parser accepts and inserts it at the cursor, so keys can
     * edit the middle of an expression.
     */
    private void insert(String token) {
        String t = token;
        if ("÷".equals(token)) t = "/"; else if ("×".equals(token)) t = "*";
        else if ("√".equals(token)) t = "sqrt(";
        // getSelectionStart returns -1 when the field has no cursor, and the text is then appended
        // at the end.
        int pos = exprEt.getSelectionStart(); if (pos < 0) pos = exprEt.getText().length();
        exprEt.getText().insert(pos, t);
    }

    /**
     * Reads the field, evaluates it and writes either "= value" or an error message into the
     * result view, then announces the result for accessibility.
     */
    private void calc() {
        String s = exprEt.getText().toString().trim();
        // Typed or pasted text can hold the display symbols or the Unicode minus, which the parser
        // does not recognise, so they are rewritten first.
        s = s.replace("×","*").replace("÷","/").replace("−","-");
        try {
            double v = evaluate(s);
            // Values within 1e-9 of a whole number and inside the long range print as integers
            // (60.0 becomes "60"). Other values are printed to ten decimals with trailing zeros and a bare dot removed, so
            // 0.1+0.2 shows "0.3". Division by zero gives Infinity, and the non-integer branch
            // prints that as "Infinity".
            String out = (Math.abs(v - Math.rint(v)) < 1e-9 && Math.abs(v) < Long.MAX_VALUE) ? String.valueOf((long)Math.rint(v))
                    : String.format(Locale.US, "%.10f", v).replaceAll("0+$","").replaceAll("\\.$","");
            result.setText("= " + out);
            A11y.name(result, "结果 " + out); announce("结果是 " + out);
        } catch (Throwable t) {
            // Exceptions with no message, such as popping an empty stack, fall back to a generic
            // "算式有误" text.
            result.setText("计算失败：" + (t.getMessage()==null?"算式有误":t.getMessage()));
            toast("算式格式有误");
        }
    }

    // ---- 中缀求值（支持一元负号、括号、函数、% ^ * / + -）----
    private static double evaluate(String expr) {
        // Removing all whitespace first means the scanner never has to skip spaces between tokens.
        String s = expr.replaceAll("\\s+", "");
        Stack<Double> values = new Stack<>();
        Stack<String> ops = new Stack<>();
        // Higher numbers bind tighter: + and - are 1; *, / and % are 2; ^ is 3. Function names and
        // "(" are absent, which stops the popping loop below.
        Map<String,Integer> prec = new HashMap<>();
        prec.put("+",1); prec.put("-",1); prec.put("*",2); prec.put("/",2); prec.put("%",2); prec.put("^",3);
        // expectOperand is true at the start, after "(" and after an operator, and that is where a
        // "-" counts as a sign.
        int i = 0; boolean expectOperand = true;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A run of digits and dots forms one number. A run like "1.2.3" makes parseDouble
            // throw, and calc then reports the failure.
            if (Character.isDigit(c) || c=='.') {
                int st = i; while (i<s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i)=='.')) i++;
                values.push(Double.parseDouble(s.substring(st,i))); expectOperand = false; continue;
            }
            if (Character.isLetter(c)) {  // 函数名或常量
                int st = i; while (i<s.length() && Character.isLetter(s.charAt(i))) i++;
                String name = s.substring(st,i).toLowerCase(Locale.US);
                // Letter runs are lower-cased, so "PI" and "E" also become the constants.
                if (name.equals("pi")) { values.push(Math.PI); expectOperand=false; continue; }
                if (name.equals("e"))  { values.push(Math.E);  expectOperand=false; continue; }
                // Any other letter run, known or not, is pushed as an operator. An unknown name
                // makes apply throw "未知运算符" when it is popped.
                ops.push(name); expectOperand = false; continue;
            }
            // "(" is pushed as a marker that stops the popping loops.
            if (c=='(') { ops.push("("); i++; expectOperand = true; continue; }
            // Applies operators back to the matching "(" and then drops it. An extra ")" with no
            // matching "(" just empties the stack.
            if (c==')') {
                while (!ops.isEmpty() && !ops.peek().equals("(")) apply(ops.pop(), values);
                if (!ops.isEmpty()) ops.pop();
                if (!ops.isEmpty() && !ops.peek().equals("(") && !prec.containsKey(ops.peek())) apply(ops.pop(), values);
                i++; expectOperand = false; continue;
            }
            // 运算符 / 一元负号
            // A sign is kept as a factor of -1 under "*", so it binds tighter than a "*" or "/"
            // that follows: "8/-2/2" gives -2.
            if (c=='-' && expectOperand) { values.push(-1.0); ops.push("*"); i++; continue; }
            // Any character that is not a digit, letter or bracket becomes a one-character
            // operator, so a stray symbol only fails later in apply.
            String op = String.valueOf(c);
            // Operators of equal or higher precedence are applied first, so equal levels group
            // left to right. For "8-3-2", the second "-" applies 8-3=5, and the end gives 5-2=3.
            while (!ops.isEmpty() && !ops.peek().equals("(") && prec.containsKey(ops.peek())
                   && prec.get(ops.peek()) >= prec.get(op)) apply(ops.pop(), values);
            ops.push(op); i++; expectOperand = true;
        }
        // Leftover operators are applied from the top of the stack. Unclosed "(" markers are
        // skipped, so "(1+2" still evaluates to 3.
        while (!ops.isEmpty()) { String op = ops.pop(); if (!op.equals("(")) apply(op, values); }
        // Exactly one value must remain. For "1 2", both numbers stay on the stack and this
        // throws.
        if (values.size()!=1) throw new IllegalArgumentException("算式不完整");
        return values.pop();
    }

    /**
     * Pops operands from the value stack and pushes the result back. Functions take one operand,
     * and binary operators take two, with the top of the stack as the right operand.
     */
    private static void apply(String op, Stack<Double> values) {
        // Trigonometric functions take their argument in degrees, so sin(30) gives 0.5 (up to
        // rounding).
        if (op.equals("sin")) { values.push(Math.sin(Math.toRadians(values.pop()))); return; }
        if (op.equals("cos")) { values.push(Math.cos(Math.toRadians(values.pop()))); return; }
        if (op.equals("tan")) { values.push(Math.tan(Math.toRadians(values.pop()))); return; }
        if (op.equals("log")) { values.push(Math.log10(values.pop())); return; }
        if (op.equals("ln"))  { values.push(Math.log(values.pop())); return; }
        if (op.equals("sqrt")){ values.push(Math.sqrt(values.pop())); return; }
        if (op.equals("abs")) { values.push(Math.abs(values.pop())); return; }
        // Checks that two operands are present before popping. The unary functions above pop
        // without such a check, and an empty stack makes Stack.pop throw.
        if (values.size() < 2) throw new IllegalArgumentException("缺少操作数");
        double b = values.pop(), a = values.pop();
        switch (op) {
            case "+": values.push(a+b); break; case "-": values.push(a-b); break;
            case "*": values.push(a*b); break; case "/": values.push(a/b); break;
            // % is the floating-point remainder, not a percentage, so 7%3 gives 1. ^ uses
            // Math.pow.
            case "%": values.push(a%b); break; case "^": values.push(Math.pow(a,b)); break;
            default: throw new IllegalArgumentException("未知运算符 " + op);
        }
    }

    // ---- UI ----
    private TextView label(String s){TextView t=tv(s,15);t.setTextColor(ACCENT);t.setTypeface(Typeface.DEFAULT_BOLD);t.setPadding(0,dp(12),0,dp(4));return t;}
    private TextView sub(String s){TextView t=tv(s,13);t.setTextColor(SEC);t.setPadding(0,dp(4),0,dp(8));return t;}
    /**
     * Every text view also gets its own text as its accessibility name via A11y.name.
     */
    private TextView tv(String s,int sp){TextView t=new TextView(this);t.setText(s);t.setTextColor(TEXT);t.setTextSize(sp);A11y.name(t,s);return t;}
    private GradientDrawable editBg(){GradientDrawable d=new GradientDrawable();d.setColor(CARD2);d.setCornerRadius(dp(8));d.setStroke(1,0xFF2A3A66);return d;}
    private LinearLayout row(){LinearLayout r=new LinearLayout(this);r.setOrientation(LinearLayout.HORIZONTAL);return r;}
    /**
     * Keypad buttons have equal width from weight 1, small margins and an accessibility name that
     * prefixes the label with "按键".
     */
    private Button keyBtn(String label){
        Button b=new Button(this);b.setText(label);b.setTextSize(15);b.setTextColor(TEXT);
        GradientDrawable d=new GradientDrawable();d.setColor(CARD2);d.setCornerRadius(dp(6));d.setStroke(1,0xFF2A3A66);b.setBackground(d);
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(dp(2),dp(3),dp(2),dp(3));b.setLayoutParams(p);
        A11y.name(b,"按键 "+label);return b;}
    private Button btn(String text,View.OnClickListener l){
        Button b=new Button(this);b.setText(text);b.setAllCaps(false);b.setTextSize(13);b.setTextColor(0xFFFFFFFF);
        GradientDrawable d=new GradientDrawable();d.setColor(ACCENT);d.setCornerRadius(dp(8));b.setBackground(d);b.setMinimumHeight(dp(42));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(0,-2,1);p.setMargins(dp(3),dp(6),dp(3),dp(6));b.setLayoutParams(p);
        A11y.name(b,text);b.setOnClickListener(l);return b;}
    private LinearLayout.LayoutParams lpMatch(){return new LinearLayout.LayoutParams(-1,-2);}
    /**
     * A toast failure is ignored so that an error report can never itself crash calc.
     */
    private void toast(String s){try{Toast.makeText(this,s,Toast.LENGTH_SHORT).show();}catch(Throwable ignored){}}
    private void announce(String s){try{getWindow().getDecorView().announceForAccessibility(s);}catch(Throwable ignored){}}
    /**
     * Converts dp to pixels using the display density, truncating; at density 2.75, dp(16) gives
     * 44.
     */
    private int dp(int v){return (int)(v * getResources().getDisplayMetrics().density);}
}
