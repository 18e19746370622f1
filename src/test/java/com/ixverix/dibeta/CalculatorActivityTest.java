package com.ixverix.dibeta;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalculatorActivityTest {

    @Test
    public void theScreensOwnExampleSinAndSqrtGivesFourAndAHalf() {
        CalculatorActivity a = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Screens.find(root, EditText.class).setText("");
        // sin(30)+sqrt(16) on the keypad: "sin" and "√" open their own bracket.
        for (String k : new String[] {"sin", "3", "0", ")", "+", "√", "1", "6", ")", "计算 ="}) Screens.byText(root, k).performClick();
        assertEquals("sin(30)+sqrt(16)", Screens.find(root, EditText.class).getText().toString());
        assertEquals("= 4.5", Screens.startingWith(root, "= ").getText().toString());
    }

    @Test
    public void aNegativeNumberAfterAnOperatorKeepsThatOperator() {
        CalculatorActivity a = Robolectric.buildActivity(CalculatorActivity.class).setup().get();
        View root = a.getWindow().getDecorView();
        Screens.find(root, EditText.class).setText("8÷-2÷2");
        Screens.byText(root, "计算 =").performClick();
        assertEquals("= -2", Screens.startingWith(root, "= ").getText().toString());
    }
}
