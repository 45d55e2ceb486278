/*
 * Builds a reverse-mode differentiation tape over Matrix values: each operation computes its
 * output's w at once and, when backprop is on, appends a closure that later pushes out.dw into its
 * inputs' dw. Callers run forward operations, seed the final output's dw (for example through a
 * Loss's backward), call backward to replay the closures, then call cleanUp before reusing the
 * graph. Gradients are added with +=, so a matrix used twice gathers both contributions, and
 * nothing here zeroes dw between passes.
 */
package autodiff;

import java.util.ArrayList;
import java.util.List;

import matrix.Matrix;

import nonlinearity.Nonlinearity;

/**
 * Records the backward step of every operation run through it while backprop is applied;
 * backward() runs them newest first.
 */
public class Graph{
	
	/**
	 * When false, no closures are recorded and backward has nothing to run, so no captured
	 * matrices are kept alive by the graph.
	 */
	private boolean applyBackprop;
	private List<Runnable> backprop = new ArrayList<Runnable>();
	private Exception backpropException = null;
	
	public Graph(boolean applyBackprop){
		this.applyBackprop = applyBackprop;
	}
	
	public boolean applyBackprop(){
		return applyBackprop;
	}
	
	public void addBackprop(Runnable step){
		backprop.add(step);
	}
	
	/**
	 * Returns the live list, not a copy, so changes made through it change what backward runs.
	 */
	public List<Runnable> getBackprops(){
		return backprop;
	}
	
	public void addBackprops(List<Runnable> steps){
		backprop.addAll(steps);
	}
	
	public void setBackpropException(Exception e){
		backpropException = e;
	}
	
	public void backward() throws Exception{
		// Newest first matters: a step's output is only read by steps recorded after it, so
		// running those first leaves out.dw complete before it is pushed into the inputs.
		for(int i = backprop.size() - 1;i >= 0;i--){
			backprop.get(i).run();
		}
		if(backpropException != null){
			throw backpropException;
		}
	}
	
	/**
	 * backward does not clear the list, so without this a later backward would rerun old closures
	 * and add their gradients again.
	 */
	public void cleanUp(){
		backprop.clear();
		backpropException = null;
	}
	
	public Matrix nonlin(final Nonlinearity neuron, final Matrix m){
		final Matrix out = new Matrix(m.rows, m.cols);
		for(int i = 0;i < m.w.length;i++){
			out.w[i] = neuron.forward(m.w[i]);
		}
		if(applyBackprop){
			addBackprop(new Runnable(){
				public void run(){
					for(int i = 0;i < m.w.length;i++){
						// The derivative is taken at the input value m.w[i], not at the output.
						m.dw[i] += neuron.backward(m.w[i]) * out.dw[i];
					}
				}
			});
		}
		return out;
	}
	
	/** Matrix product m1 * m2 */
	public Matrix mul(final Matrix m1, final Matrix m2) throws Exception{
		// Checked before any work: a 2x3 times 3x1 product sums over the 3 shared entries and
		// gives a 2x1 out.
		if(m1.cols != m2.rows){
			throw new Exception("matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows, m2.cols);
		for(int i = 0;i < m1.rows;i++){
			for(int j = 0;j < m2.cols;j++){
				double dot = 0;
				for(int k = 0;k < m1.cols;k++){
					dot += m1.w[i * m1.cols + k] * m2.w[k * m2.cols + j];
				}
				out.w[i * m2.cols + j] = dot;
			}
		}
		if(applyBackprop){
			addBackprop(new Runnable(){
				public void run(){
					for(int i = 0;i < m1.rows;i++){
						for(int j = 0;j < m2.cols;j++){
							double grad = out.dw[i * m2.cols + j];
							for(int k = 0;k < m1.cols;k++){
								// Since out[i][j] sums m1[i][k] * m2[k][j], its gradient reaches
								// m1[i][k] scaled by m2[k][j] and m2[k][j] scaled by m1[i][k].
								m1.dw[i * m1.cols + k] += m2.w[k * m2.cols + j] * grad;
								m2.dw[k * m2.cols + j] += m1.w[i * m1.cols + k] * grad;
							}
						}
					}
				}
			});
		}
		return out;
	}
	
	public Matrix add(final Matrix m1, final Matrix m2) throws Exception{
		// Only element counts are compared, so a 2x3 and a 3x2 pass, and out takes m1's shape.
		if(m1.w.length != m2.w.length){
			throw new Exception("matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows, m1.cols);
		for(int i = 0;i < m1.w.length;i++){
			out.w[i] = m1.w[i] + m2.w[i];
		}
		if(applyBackprop){
			addBackprop(new Runnable(){
				public void run(){
					for(int i = 0;i < m1.w.length;i++){
						m1.dw[i] += out.dw[i];
						m2.dw[i] += out.dw[i];
					}
				}
			});
		}
		return out;
	}
	
	/** Element-wise product */
	public Matrix elmul(final Matrix m1, final Matrix m2) throws Exception{
		if(m1.w.length != m2.w.length){
			throw new Exception("matrix dimension mismatch");
		}
		final Matrix out = new Matrix(m1.rows, m1.cols);
		for(int i = 0;i < m1.w.length;i++){
			out.w[i] = m1.w[i] * m2.w[i];
		}
		if(applyBackprop){
			addBackprop(new Runnable(){
				public void run(){
					for(int i = 0;i < m1.w.length;i++){
						m1.dw[i] += m2.w[i] * out.dw[i];
						m2.dw[i] += m1.w[i] * out.dw[i];
					}
				}
			});
		}
		return out;
	}
	
	/** 1 - m, element-wise */
	public Matrix oneMinus(final Matrix m){
		final Matrix out = new Matrix(m.rows, m.cols);
		for(int i = 0;i < m.w.length;i++){
			out.w[i] = 1 - m.w[i];
		}
		if(applyBackprop){
			addBackprop(new Runnable(){
				public void run(){
					for(int i = 0;i < m.w.length;i++){
						// The derivative of 1 - m is -1, hence the subtraction.
						m.dw[i] -= out.dw[i];
					}
				}
			});
		}
		return out;
	}
}
