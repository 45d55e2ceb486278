/*
 * Builds a byte-level sequence dataset from Deflate-compressed files, and samples new compressed
 * bytes from a model and inflates them back into file contents. The constructor compresses each
 * file, one-hot encodes every compressed byte into a 257-wide vector and links each vector to the
 * next as input and target, with slot 256 marking start and end. generateOutput walks the same
 * encoding in reverse: it feeds the start marker, samples bytes until the end marker, then
 * inflates the result.
 */
package datasets;

import autodiff.Graph;

import datastructs.DataSequence;
import datastructs.DataSet;
import datastructs.DataStep;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import loss.LossSoftmax;

import matrix.Matrix;

import model.Model;

import nonlinearity.LinearUnit;
import nonlinearity.Nonlinearity;

import zenneLio.console.main.Console;

import util.Util;

public class CompressedSet extends DataSet
{
	public CompressedSet(File[] files) throws Exception
	{
		System.out.println("Loading compressed set");
		
		System.out.println("Compressing files");
		
		byte[][] allCompressedBytes = new byte[files.length][];
		
		// One Deflater serves every file; the reset after each file clears its finished state so
		// the next setInput starts a fresh stream.
		Deflater deflater = new Deflater();
		for(int index=0;index<files.length;index++)
		{
			System.out.println(Integer.toString(index+1)+"/"+Integer.toString(files.length));
			
			File file = files[index];
			
	        byte[] fileBytes = new byte[(int) file.length()];
	        
	        FileInputStream fis = new FileInputStream(file);
	        fis.read(fileBytes);
	        fis.close();
		     
	        deflater.setLevel(Deflater.BEST_COMPRESSION);
	        deflater.setInput(fileBytes);
		     
			ByteArrayOutputStream out = new ByteArrayOutputStream(fileBytes.length);
			deflater.finish();
			byte[] buffer = new byte[1024];   
			// finish() was called first, so deflate keeps yielding output until the whole stream,
			// trailer included, has been written.
			while(!deflater.finished())
			{  
				int count = deflater.deflate(buffer); 
				out.write(buffer, 0, count);
				out.flush();
			}   
			out.close();
			 
			byte[] compressedBytes = out.toByteArray();
			
			deflater.reset();
			
			fileBytes = null;
		     
			allCompressedBytes[index] = compressedBytes;
		}
		System.gc();
		
		System.out.println("Preparing dataset");
		
		training = new ArrayList<DataSequence>();
		int length = 0;

		double[] startEndVec = new double[256+1];
		startEndVec[256] = 1.0;
		// Files that compress to more than 10000 bytes are left out of the dataset.
		for(byte[] compressed : allCompressedBytes) if(compressed.length <= (10000))
		{
			List<double[]> vecs = new ArrayList<double[]>();
			
			vecs.add(startEndVec);
			
			for(byte value : compressed)
			{
				double[] vec = new double[256+1];
				
				// Masking with 0xFF turns the signed byte into 0 to 255, e.g. byte -1 maps to slot
				// 255, which keeps slot 256 free for the marker.
				vec[value & 0xFF] = 1.0;
				
				vecs.add(vec);
			}
			
			vecs.add(startEndVec);
			
			DataSequence sequence = new DataSequence();
			
			// Each step targets the next vector, so n compressed bytes give n+1 steps: start to
			// first byte, byte to byte, last byte to end.
			for(int j=0;j<vecs.size()-1;j++)
			{
				sequence.steps.add(new DataStep(vecs.get(j),vecs.get(j+1)));
				length++;
			}
			
			training.add(sequence);
			
			compressed = null;
			System.gc();
		}
		
		lossTraining = new LossSoftmax();
		lossReporting = new LossSoftmax();
		
		inputDimension = 256+1;
		outputDimension = 256+1;
		
		allCompressedBytes = null;
		System.gc();
		
		System.out.println("done. "+Integer.toString(length)+" steps in dataset");
	}
	
	public static byte[] generateOutput(Model model,double temperature, Random rng) throws Exception
	{
		double[] startVec = new double[256+1];
		startVec[256] = 1.0;
		   
		Matrix startMatrix = new Matrix(256+1);
		startMatrix.w = startVec;
		Matrix inOut = startMatrix.clone(); //Note the clone here
		   
		boolean looping = true;
		 
		Graph graph = new Graph(false);
		List<Byte> byteList = new ArrayList<Byte>();
		
		boolean started = false;
		   
		while(looping)
		{
			Matrix res = model.forward(inOut, graph);
			
			Matrix probs = LossSoftmax.getSoftmaxProbs(res,temperature);
			   
			int index = Util.pickIndexFromRandomVector(probs, rng);
			
			// An end marker sampled before any byte is ignored and the input is left unchanged, so
			// generation cannot end empty.
			if(index == 256 && started)
			{
				looping = false;
			}
			else if(index != 256)
			{
				if(!started) started = true;
				
				byteList.add((byte)index);
				
				inOut.w = new double[256+1];
				inOut.w[index] = 1.0;
			}
			
			// Caps generation at the same 10000-byte limit the constructor applies to training
			// files.
			if(byteList.size() > (10000))
			{
				throw new Exception("Invalid output length");
			}
		}
		
		System.gc();
		
		byte[] byteArray = new byte[byteList.size()];
		for(int i=0;i<byteArray.length;i++)
		{
			byteArray[i] = byteList.get(i);
		}
		
		// Outputs shorter than 300 bytes are rejected with an exception.
		if(byteArray.length < (300))
		{
			throw new Exception("Invalid output length");
		}
		
		System.out.println("Compressed size is: "+Integer.toString(byteArray.length));
		
		model.resetState();
		
		System.gc();
		
		byte[] uncompressedByteArray = decompressShit(byteArray);
		
		System.out.println("Unompressed size is: "+Integer.toString(uncompressedByteArray.length));
		
		return uncompressedByteArray;
	}
	
	private static byte[] decompressShit(byte[] toDecompress) throws Exception
	{
		Inflater decompresser = new Inflater();
	    decompresser.setInput(toDecompress);
	    
	    ByteArrayOutputStream o = new ByteArrayOutputStream(toDecompress.length);   
	    byte[] buf = new byte[1024];   
	    // Inflates in 1024-byte chunks until the Deflate stream reports its end.
	    while(!decompresser.finished())
	    {  
	    	int c = decompresser.inflate(buf);   
	    	// A truncated stream would otherwise never finish
	    	if(c == 0 && (decompresser.needsInput() || decompresser.needsDictionary()))
	    	{
	    		throw new Exception("Incomplete compressed data");
	    	}
	    	o.write(buf,0,c);   
	    }   
	    o.close();  
	    decompresser.end();
	    
	    return o.toByteArray();
	}

	@Override
	public void DisplayReport(Model model, Random rng, Console c)
			throws Exception {
		
		System.out.println("\ncalculating perplexity over entire data set...");
		double perplexity = LossSoftmax.calculateMedianPerplexity(model, training);
		System.out.println("\nMedian Perplexity = " + String.format("%.4f", perplexity));
		
		System.out.println("Yeah. You can't exactly display a more detailed log on this. Sorry.");
	}

	@Override
	public Nonlinearity getModelOutputUnitToUse() {
		return new LinearUnit();
	}

}
