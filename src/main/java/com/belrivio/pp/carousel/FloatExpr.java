/*
 * Evaluates a small expression tree: a constant, optionally scaled by the canvas aspect ratio,
 * plus or minus any number of sub-expressions, each evaluated against the same size. add and
 * subtract append terms and return this for chaining. When the size is unknown the constant is
 * used unscaled.
 */
package com.belrivio.pp.carousel;

import android.graphics.Canvas;

import java.util.ArrayList;

public class FloatExpr
{
  private class Term
  {
    private FloatExpr operand;
    private int sign; //1: additive, 2: subtractive

    public Term(FloatExpr operand, int sign)
    {
      this.operand = operand;
      this.sign = sign;
    }
  }

  private ArrayList<Term> terms;
  private float constant;
  private int operation; //2: scaled by width / height, 3: scaled by height / width, other: as is

  public FloatExpr(float constant)
  {
    this(null, 0, constant, 1);
  }

  public FloatExpr(float constant, int operation)
  {
    this(null, 0, constant, operation);
  }

  public FloatExpr(FloatExpr operand)
  {
    this(operand, 1, 0, 1);
  }

  public FloatExpr(FloatExpr operand, float constant)
  {
    this(operand, 1, constant, 1);
  }

  /**
   * Every instance starts with one term; constructors that take only a constant give it sign 0,
   * which evaluate skips, so its null operand is never read.
   */
  private FloatExpr(FloatExpr operand, int sign, float constant, int operation)
  {
    terms = new ArrayList<Term>();
    terms.add(new Term(operand, sign));
    this.constant = constant;
    this.operation = operation;
  }

  public float evaluate(int width, int height)
  {
    // Without a valid size the operation is ignored, so FloatExpr(0.5f, 2) evaluates to 0.5, and
    // sub-expressions are evaluated with (0, 0) as well.
    if((width <= 0) || (height <= 0))
    {
      if(terms != null)
      {
        float result = constant;
        for(Term term : terms)
          switch(term.sign)
          {
            case 1:
              result = result + term.operand.evaluate(0, 0);
              break;
            case 2:
              result = result - term.operand.evaluate(0, 0);
              break;
          }

        return result;
      }
      else
        return constant;
    }
    else
    {
      float result;
      if(constant != 0)
      {
        // Example: constant 0.5 with operation 2 on a 1000x500 canvas gives 0.5 * 1000 / 500 =
        // 1.0, and operation 3 gives 0.25.
        switch(operation)
        {
          case 2:
            result = (constant * (float)width) / (float)height;
            break;
          case 3:
            result = (constant * (float)height) / (float)width;
            break;
          default:
            result = constant;
        }
      }
      else
        result = 0;

      if(terms != null)
        for(Term term : terms)
          switch(term.sign)
          {
            case 1:
              result = result + term.operand.evaluate(width, height);
              break;
            case 2:
              result = result - term.operand.evaluate(width, height);
              break;
          }

      return result;
    }
  }

  /**
   * A null or zero-sized canvas falls back to the unscaled evaluation.
   */
  public float evaluate(Canvas canvas)
  {
    int width, height;
    if((canvas == null) || ((width = canvas.getWidth()) <= 0) ||
            ((height = canvas.getHeight()) <= 0))
      return evaluate(0, 0);

    return evaluate(width, height);
  }

  public FloatExpr add(FloatExpr operand)
  {
    if(terms == null)
      terms = new ArrayList<Term>();
    terms.add(new Term(operand, 1));
    return this;
  }

  public FloatExpr subtract(FloatExpr operand)
  {
    if(terms == null)
      terms = new ArrayList<Term>();
    terms.add(new Term(operand, 2));
    return this;
  }
}
