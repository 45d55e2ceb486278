/*
 * Wraps another DataSet and splits its training sequences into fixed-size batches, copying
 * dimensions, losses and the validation and test sets from it. The training field points at one
 * batch at a time, chosen by setAvtiveBatch, while reports and the output unit are delegated to
 * the wrapped set.
 */
package datasets;

import datastructs.DataSequence;
import datastructs.DataSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import model.Model;

import nonlinearity.Nonlinearity;

import zenneLio.console.main.Console;

public class BatchedSet extends DataSet
{

	private DataSet original;
	private List<List<DataSequence>> batches;
	
	public BatchedSet(DataSet original, int batchSize)
	{
		this.original = original;
		
		this.inputDimension = original.inputDimension;
		this.outputDimension = original.outputDimension;
		
		this.lossReporting = original.lossReporting;
		this.lossTraining = original.lossTraining;
		this.validation = original.validation;
		this.testing = original.testing;
		
		batches = new ArrayList<List<DataSequence>>();
		
		// Integer division drops any remainder: 10 sequences with batchSize 3 give three batches
		// of 3 and the tenth is never used; a batchSize above the sequence count gives no batches,
		// so get(0) below throws.
		int batchCount = original.training.size()/batchSize; 
		
		int pos = 0;
		for(int i=0;i<batchCount;i++)
		{
			batches.add(new ArrayList<DataSequence>());
			
			for(int j=0;j<batchSize;j++)
			{
				batches.get(i).add(original.training.get(pos));
				
				pos++;
				
				if(pos >= original.training.size())
				{
					i = batchCount+10;
					break;
				}
			}
		}
		
		training = batches.get(0);
	}
	
	public void setAvtiveBatch(int i)
	{
		training = batches.get(i);
	}
	
	public int getBatchCount()
	{
		return batches.size();
	}
	
	@Override
	public void DisplayReport(Model model, Random rng, Console c) throws Exception {
		original.DisplayReport(model, rng, c);

	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() {
		return original.getModelOutputUnitToUse();
	}

}
