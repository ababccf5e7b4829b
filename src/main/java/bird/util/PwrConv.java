package bird.util;

/** Performs power-related unit conversions */
public class PwrConv {
	
	/** Compute reflection coefficient based on power in watts */
	public static double compRho( double fwrdPwr, double reflPwr ) {
		double retVal = 1.0;
		
		// Zero forward power gives rho 1.0, meaning full reflection, which avoids dividing by
		// zero.
		if( fwrdPwr == 0 )
		  retVal = 1.0;
		else {
			retVal = Math.sqrt( reflPwr / fwrdPwr );
		}
		
		return retVal;
	}

	
	/** Convert watts to dBm */
	public static double Watts2dBm( double watts ) {
		// Zero watts maps to DB_LIMIT instead of negative infinity; e.g. 1 W gives 30 dBm.
		return ( watts == 0 ? DB_LIMIT : ( 10 * log10( watts ) + 30 ) );
	}
	

	/** Convert milli rho to rho */
	public static double mRho2Rho( double mRho ) {
		return mRho / 1000.0;
	}
	
	
	/** Convert reflection coefficient to VSWR */
	public static double Rho2VSWR( double rho ) {
		double Rho = RhoLimits( rho );
		// RhoLimits caps rho below 1 so the denominator never reaches 0; e.g. rho 0.5 gives VSWR
		// 3.0.
		double vswr = ( 1.0 + Rho ) / ( 1.0 - Rho );
		vswr = VSWRLimits( vswr );
		return vswr;
	}

	
	/** Convert reflection coefficient to return loss */
	public static double Rho2RL( double rho ) {
		double Rho = RhoLimits( rho );
		// The result is never positive, since rho is below 1; e.g. rho 0.1 gives -20 dB, and rho 0
		// is limited to -60.
		double rl = ( 20 * log10( Rho ) );
		rl = RLLimits( rl );
		return rl;
	}

	
	/** Convert VSWR to reflection coefficient */
	public static double VSWR2Rho( double vswr ) {
		double Vswr = vswr;
		// For example, VSWR 3 gives rho 0.5. VSWR -1 would divide by zero, and the resulting
		// infinity is clamped to 0.99999.
		double rho = ( Vswr - 1 ) / ( Vswr + 1 );
		rho = RhoLimits( rho );
		return rho;
	}

	
	/** Convert VSWR to return loss */
	public static double VSWR2RL( double vswr ) {
		double rl = Rho2RL( VSWR2Rho( vswr ) );
		rl = RLLimits( rl );
		return rl;
	}

	
	/** Convert return loss to reflection coefficient */
	public static double RL2Rho( double rl ) {
		double Rl = rl;

		// Expects return loss as a negative dB value, e.g. -20 gives rho 0.1; positive input is
		// clamped below 1.
		Rl = ( Math.pow( 10, Rl / 20 ) );
		Rl = RhoLimits( Rl );
		return Rl;
	}

	
	/** Convert return loss to VSWR */
	public static double RL2VSWR( double rl ) {
		double vswr = Rho2VSWR( RL2Rho( rl ) );
		return vswr;
	}
	
	
	/** Calculates transmitted power based on forward and reflected powers */
	public static double calcTransPwr( double fwrdPwr, double reflPwr ) {
		// Returns a percentage, not watts; e.g. 100 W forward and 25 W reflected gives 75.
		double perTrans = ( fwrdPwr == 0 ? 0 : ( 100 * ( 1 - ( reflPwr / fwrdPwr ) ) ) );
		return perTrans;
	}
	

	// Helper functions

	/** Log base 10 */
	private static double log10( double x ) {
		return Math.log( x ) / Math.log( 10 );
	}


	/** Limits value of rho */
	private static double RhoLimits( double rho ) {
		double Rho = rho;
		// Capping at 0.99999 keeps the VSWR finite, giving about 200000 before VSWRLimits reduces
		// it to 99.99.
		if ( Rho >= 1.0 )
			Rho = 0.99999;
		if ( Rho < 0.0 )
			Rho = 0.0;

		return Rho;
	}

	
	/** Limits value of VSWR */
	private static double VSWRLimits( double vswr ) {
		double Vswr = vswr;
		if ( Vswr > 99.99 )
			Vswr = 99.99;
		if ( Vswr < 1.0 )
			Vswr = 1.0;
		return Vswr;
	}

	
	/** Limits value of return loss */
	private static double RLLimits( double rl ) {
		double Rl = rl;
		if ( Rl > 0.0 )
			Rl = 0.0;
		if ( Rl < DB_LIMIT )
			Rl = DB_LIMIT;
		return Rl;
	}

	
	/**
	 * Floor for all dB results; it also stands in for the log of zero.
	 */
	private static final double DB_LIMIT = -60.00;
}
